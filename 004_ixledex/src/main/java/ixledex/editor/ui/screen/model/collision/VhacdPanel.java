/*
 * Presents the tuning fields of a VHACD volumetric convex decomposition as a ParameterPanel, with
 * one row per VhacdOption plus a result row. init creates the rows from the enum, forwards each
 * edit's key to a ChangeListener, fills the tooltips and subscribes to language changes.
 * showSettings copies a VHACD object and an optional ConvexDecomposition result into the rows, and
 * loadFromPanel copies the row values back into a VHACD, so a caller can show settings, let the
 * user edit them, then read them back before running the decomposition. Tooltips are built with
 * HacdPanel.addRow, so both panels share one tooltip format.
 */
package ixledex.editor.ui.screen.model.collision;

import app.LangListener;
import app.Strings;
import app.Translatable;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.EditorText;
import ixledex.tool.ui.widget.ParameterPanel;

import com.ixledex.io.event.ChangeListener;
import com.ixledex.physics.ConvexDecomposition;
import com.ixledex.physics.ConvexDecomposition.VHACD;

/**
 * VhacdPanel
 */
public class VhacdPanel extends ParameterPanel implements LangListener {

    public void init(BonzaiEditor editor,
                     ChangeListener el) {
        // Only the changed key reaches the listener; the value is dropped, so the listener has to
        // read the panel again, e.g. with loadFromPanel, to get the new setting.
        super.init(
            VhacdPanel.VhacdOption.values(),
            (key, value) -> el.stateChanged(key));

        // Sets the tooltips once at start-up; after the registration below they are rebuilt on
        // each language change.
        onLangChanged();

        editor.getApplication().getLangManager().addLangListener(this);
    }

    private VHACD createVhacd() {
        return new VHACD();
    }

    /**
     * @param vhacd
     */
    /*package*/
    final void loadFromPanel(VHACD vhacd) {
        // Each row is read with the object's current value as the argument to getValue, then cast
        // to the boxed type of the option's ParameterType; the Float, Integer and Boolean casts
        // must match the enum's FLOAT, INT and BOOLEAN entries, or a ClassCastException follows.
        // Adding an option means adding a line here and in showSettings, since neither loops over
        // the enum.
        vhacd.maxConcavity = (Float) get(VhacdOption.maxConcavity).getValue(vhacd.maxConcavity);
        vhacd.alpha = (Float) get(VhacdOption.alpha).getValue(vhacd.alpha);
        vhacd.beta = (Float) get(VhacdOption.beta).getValue(vhacd.beta);
        vhacd.gamma = (Float) get(VhacdOption.gamma).getValue(vhacd.gamma);
        vhacd.delta = (Float) get(VhacdOption.delta).getValue(vhacd.delta);
        vhacd.minVolumePerConvexHull = (Float) get(VhacdOption.minVolumePerConvexHull).getValue(vhacd.minVolumePerConvexHull);
        vhacd.resolution = (Integer) get(VhacdOption.resolution).getValue(vhacd.resolution);
        vhacd.maxVerticesPerConvexHull = (Integer) get(VhacdOption.maxVerticesPerConvexHull).getValue(vhacd.maxVerticesPerConvexHull);
        vhacd.depth = (Integer) get(VhacdOption.depth).getValue(vhacd.depth);
        vhacd.planeDownsampling = (Integer) get(VhacdOption.planeDownsampling).getValue(vhacd.planeDownsampling);
        vhacd.convexHullDownsampling = (Integer) get(VhacdOption.convexHullDownsampling).getValue(vhacd.convexHullDownsampling);
        vhacd.pca = (Boolean) get(VhacdOption.pca).getValue(vhacd.pca);
        vhacd.mode = (Integer) get(VhacdOption.mode).getValue(vhacd.mode);
        vhacd.convexHullApproximation = (Boolean) get(VhacdOption.convexHullApproximation).getValue(vhacd.convexHullApproximation);
        vhacd.numTrianglesDecimatedMesh = (Integer) get(VhacdOption.numTrianglesDecimatedMesh).getValue(vhacd.numTrianglesDecimatedMesh);
    }

    /**
     * @param vhacd
     * @param cd
     */
    /*package*/
    final void showSettings(VHACD vhacd, ConvexDecomposition cd) {
        get(VhacdOption.maxConcavity).setValue(vhacd.maxConcavity);
        get(VhacdOption.alpha).setValue(vhacd.alpha);
        get(VhacdOption.beta).setValue(vhacd.beta);
        get(VhacdOption.gamma).setValue(vhacd.gamma);
        get(VhacdOption.delta).setValue(vhacd.delta);
        get(VhacdOption.minVolumePerConvexHull).setValue(vhacd.minVolumePerConvexHull);
        get(VhacdOption.resolution).setValue(vhacd.resolution);
        get(VhacdOption.maxVerticesPerConvexHull).setValue(vhacd.maxVerticesPerConvexHull);
        get(VhacdOption.depth).setValue(vhacd.depth);
        get(VhacdOption.planeDownsampling).setValue(vhacd.planeDownsampling);
        get(VhacdOption.convexHullDownsampling).setValue(vhacd.convexHullDownsampling);
        get(VhacdOption.pca).setValue(vhacd.pca);
        get(VhacdOption.mode).setValue(vhacd.mode);
        get(VhacdOption.convexHullApproximation).setValue(vhacd.convexHullApproximation);
        get(VhacdOption.numTrianglesDecimatedMesh).setValue(vhacd.numTrianglesDecimatedMesh);

        // A null decomposition clears the result row; otherwise, e.g., 8 hulls and 256 points go
        // into hullPointx.format as Integer 8 and Integer 256.
        if (cd != null) {
            int hulls = cd.getNumConvexHulls();
            int points = cd.getNumPoints();
            get(VhacdOption.cdresult).setValue(
                EditorText.hullPointx.format(Integer.valueOf(hulls), Integer.valueOf(points)));
        } else
            get(VhacdOption.cdresult).setValue(null);
    }

    @Override
    public final void onLangChanged() {

        // A new VHACD supplies the default values named in the tooltips, not the values being
        // edited.
        VHACD vhacd = new VHACD();

        // The bracketed range strings are only tooltip text; this class does not check edited
        // values against them.
        HacdPanel.addRow(
            get(VhacdOption.maxConcavity),
            "maximum concavity",
            "[0.;1.]",
            Float.valueOf(vhacd.maxConcavity));

        HacdPanel.addRow(
            get(VhacdOption.alpha),
            "controls the bias toward clipping along symmetry planes",
            "[0.;1.]",
            Float.valueOf(vhacd.alpha));

        HacdPanel.addRow(
            get(VhacdOption.beta),
            "controls the bias toward clipping along revolution axes",
            "[0.;1.]",
            Float.valueOf(vhacd.beta));

        HacdPanel.addRow(
            get(VhacdOption.gamma),
            "maximum allowed concavity during the merge stage",
            "[0.;1.]",
            Float.valueOf(vhacd.gamma));

        // Empty description and range strings go to addRow, so this row's tooltip carries only the
        // default value beside the format's own text.
        HacdPanel.addRow(get(VhacdOption.delta), "", "", Float.valueOf(vhacd.delta));

        HacdPanel.addRow(
            get(VhacdOption.minVolumePerConvexHull),
            "controls the adaptive sampling of the generated convex-hulls",
            "[0.; 1.]",
            Float.valueOf(vhacd.minVolumePerConvexHull));

        HacdPanel.addRow(
            get(VhacdOption.maxVerticesPerConvexHull),
            "controls the maximum number of triangles per convex-hull",
            "[4; 1024]",
            Integer.valueOf(vhacd.maxVerticesPerConvexHull));

        HacdPanel.addRow(
            get(VhacdOption.depth),
            "maximum number of clipping stages.\n" +
                "During each split stage, all the model parts\n" +
                "(with a concavity higher than the user defined threshold)\n" +
                "are clipped according the 'best' clipping plane",
            "[1;32]",
            Integer.valueOf(vhacd.depth));

        HacdPanel.addRow(
            get(VhacdOption.planeDownsampling),
            "controls the granularity of the search for the 'best' clipping plane",
            "[1;16]",
            Integer.valueOf(vhacd.planeDownsampling));

        HacdPanel.addRow(
            get(VhacdOption.convexHullDownsampling),
            "controls the precision of the convex-hull generation process\n" +
                "during the clipping plane selection stage",
            "[1;16]",
            Integer.valueOf(vhacd.convexHullDownsampling));

        HacdPanel.addRow(get(VhacdOption.pca), "enable/disable normalizing the mesh before applying the convex decomposition",
            "",
            Boolean.valueOf(vhacd.pca));

        // The tooltip lists the two accepted mode values: 0 selects voxel-based decomposition and
        // 1 tetrahedron-based.
        HacdPanel.addRow(
            get(VhacdOption.mode),
            "0: voxel-based approximate convex decomposition\n" +
                "1: tetrahedron-based approximate convex decomposition",
            "[0;1]",
            Integer.valueOf(vhacd.mode));

        // Like delta, this row gets empty description and range text in its tooltip.
        HacdPanel.addRow(get(VhacdOption.convexHullApproximation), "", "",
            Boolean.valueOf(vhacd.convexHullApproximation));

        // The same description as the matching HACD row; a value of 0 turns decimation off.
        HacdPanel.addRow(
            get(VhacdOption.numTrianglesDecimatedMesh),
            "Target number of triangles in the decimated mesh.\n" +
                "The decimation stage was added mainly to decrease the computational cost for dense meshes.\n" +
                "0 to turn off this feature",
            "",
            Integer.valueOf(vhacd.numTrianglesDecimatedMesh));

        get(VhacdOption.cdresult).setTooltipValue(
            "VHACD, Volumetric Hierarchical Approximate Convex Decomposition\n" +
                "Copyright (c) 2011 Alex Morgan (alex.morgan@mail.example)");
    }

    /**
     * values() returns the constants in this declaration order to ParameterPanel.init. Each
     * constant's ParameterType must agree with the cast used for it in loadFromPanel.
     */
    enum VhacdOption implements Parameter2 {
        maxConcavity(EditorText.maxConcavity,
            ParameterType.FLOAT),

        alpha(EditorText.alpha,
            ParameterType.FLOAT),

        beta(EditorText.beta,
            ParameterType.FLOAT),

        gamma(EditorText.gamma,
            ParameterType.FLOAT),

        delta(EditorText.delta,
            ParameterType.FLOAT),

        minVolumePerConvexHull(EditorText.minVolumePerConvexHull,
            ParameterType.FLOAT),

        resolution(EditorText.resolution,
            ParameterType.INT),

        maxVerticesPerConvexHull(EditorText.maxVerticesPerConvexHull,
            ParameterType.INT),

        depth(EditorText.depth,
            ParameterType.INT),

        planeDownsampling(EditorText.planeDownsampling,
            ParameterType.INT),

        convexHullDownsampling(EditorText.convexHullDownsampling,
            ParameterType.INT),

        pca(EditorText.pca,
            ParameterType.BOOLEAN),

        /**
         * This label comes from Strings rather than EditorText, unlike the other options.
         */
        mode(Strings.mode,
            ParameterType.INT),

        convexHullApproximation(EditorText.convexHullApproximation,
            ParameterType.BOOLEAN),

        numTrianglesDecimatedMesh(EditorText.meshDecimator,
            ParameterType.INT),

        /**
         * A COMMENT row that holds the decomposition summary; showSettings writes it and
         * loadFromPanel never reads it.
         */
        cdresult(EditorText.result,
            ParameterType.COMMENT);

        /**
         * label
         */
        private final Translatable label;
        /**
         * helpLabel
         */
        private final Translatable helpLabel;
        /**
         * valueType
         */
        private final ParameterType valueType;

        /**
         * Returns the enum identifier, so a renamed constant also gets a new name.
         */
        @Override
        public final String getName() {
            return name();
        }

        /**
         * @param label
         * @param valueType
         */
        private VhacdOption(Translatable label,
                            ParameterType valueType) {
            // helpLabel is always null, since this is the only constructor.
            this.label = label;
            this.helpLabel = null;
            this.valueType = valueType;
        }

        @Override
        public final Translatable getLabel() {
            return label;
        }

        @Override
        public final Translatable getTooltip() {
            // The enum supplies no tooltip; onLangChanged sets each row's tooltip directly.
            return null;
        }

        @Override
        public final ParameterType getType() {
            return valueType;
        }
    }
}
