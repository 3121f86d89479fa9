/*
 * Presents the tuning fields of a HACD convex decomposition as a ParameterPanel, with one row per
 * HacdOption plus a result row. init builds the rows, forwards every edit to a ChangeListener,
 * fills the tooltips and subscribes to language changes. Callers move values both ways:
 * showSettings copies a HACD object and an optional ConvexDecomposition into the rows, and
 * loadFromPanel writes the row values back into a HACD. onLangChanged rebuilds the tooltips from a
 * freshly built HACD, so they show default values rather than the edited ones.
 */
package ixledex.editor.ui.screen.model.collision;

import app.LangListener;
import app.Translatable;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.EditorText;
import ixledex.tool.ui.widget.ParameterPanel;

import com.ixledex.io.event.ChangeListener;
import com.ixledex.physics.ConvexDecomposition;
import com.ixledex.physics.ConvexDecomposition.HACD;

/**
 * HacdPanel
 */
public class HacdPanel extends ParameterPanel implements LangListener {

    public void init(BonzaiEditor editor,
                     ChangeListener el) {
        // The row callback passes only the key on and drops the new value, so the listener learns
        // which option changed and must read the values back itself, for example through
        // loadFromPanel.
        super.init(HacdOption.values(),
            (key, value) -> el.stateChanged(key));

        // Fills the tooltips once now; the registration below repeats this on each later language
        // change.
        onLangChanged();

        editor.getApplication().getLangManager().addLangListener(this);
    }

    private HACD createHacd() {
        return new HACD();
    }

    /**
     * @param hacd
     */
    /*package*/
    final void loadFromPanel(HACD hacd) {
        // The field's current value is handed to the row's getValue, and the result is cast to the
        // boxed type matching the option's ParameterType (INT to Integer, FLOAT to Float, BOOLEAN
        // to Boolean); a mismatched type throws ClassCastException.
        hacd.minNumClusters = (Integer) get(HacdOption.minNumClusters).getValue(hacd.minNumClusters);
        hacd.maxConcavity = (Float) get(HacdOption.maxConcavity).getValue(hacd.maxConcavity);
        hacd.addExtraDistPoints = (Boolean) get(HacdOption.addExtraDistPoints).getValue(hacd.addExtraDistPoints);
        hacd.addFacePoints = (Boolean) get(HacdOption.addFacePoints).getValue(hacd.addFacePoints);
        hacd.connectDistance = (Float) get(HacdOption.connectDistance).getValue(hacd.connectDistance);
        hacd.numTrianglesDecimatedMesh = (Integer) get(HacdOption.numTrianglesDecimatedMesh).getValue(hacd.numTrianglesDecimatedMesh);
    }

    /**
     * @param hacd
     * @param cd
     */
    /*package*/
    final void showSettings(HACD hacd, ConvexDecomposition cd) {
        get(HacdOption.minNumClusters).setValue(hacd.minNumClusters);
        get(HacdOption.maxConcavity).setValue(hacd.maxConcavity);
        get(HacdOption.addExtraDistPoints).setValue(hacd.addExtraDistPoints);
        get(HacdOption.addFacePoints).setValue(hacd.addFacePoints);
        get(HacdOption.connectDistance).setValue(hacd.connectDistance);
        get(HacdOption.numTrianglesDecimatedMesh).setValue(hacd.numTrianglesDecimatedMesh);

        // Without a decomposition the result row is set to null; otherwise it shows the counts,
        // e.g. 12 hulls and 340 points are passed as Integer 12 and 340 to hullPointx.format.
        if (cd != null) {
            int hulls = cd.getNumConvexHulls();
            int points = cd.getNumPoints();
            get(HacdOption.cdresult).setValue(
                EditorText.hullPointx.format(Integer.valueOf(hulls), Integer.valueOf(points)));
        } else
            get(HacdOption.cdresult).setValue(null);
    }

    /**
     * @param row
     * @param str1
     * @param str2
     * @param obj
     */
    /*package*/
    static void addRow(ParameterPanel.ParameterRow row, String str1, String str2, Object obj) {
        // Formats the description, the range text and the default value's toString into one
        // tooltip; obj must not be null, or toString throws NullPointerException. VhacdPanel
        // reuses this method for its rows.
        String toolText = EditorText.convexHullTooltip.format(str1, str2, obj.toString());

        row.setTooltipValue(toolText);
    }

    @Override
    public final void onLangChanged() {

        // A new HACD supplies the defaults shown in the tooltips, whatever the rows currently
        // hold.
        HACD hacd = new HACD();

        addRow(get(HacdOption.minNumClusters),
            "Minimum number of convex-hulls to be generated.",
            "",
            Integer.valueOf(hacd.minNumClusters));

        addRow(
            get(HacdOption.maxConcavity),
            "Maximum allowed concavity.",
            "",
            Float.valueOf(hacd.maxConcavity));

        addRow(get(HacdOption.addExtraDistPoints),
            "If enabled, additional rays are considered to handle bowl-like shapes.",
            "",
            Boolean.valueOf(hacd.addExtraDistPoints));

        addRow(get(HacdOption.addFacePoints),
            "If enabled, an additional ray located at the center\n" +
                "of each triangle pointing towards its normal\n" +
                "is considered when computing the concavity of a non-float cluster.\n" +
                "The parameters was added to handle coarse meshes\n" +
                "(ie with a low number of vertices).",
            "",
            Boolean.valueOf(hacd.addFacePoints));

        addRow(get(HacdOption.connectDistance),
            "If the distance between two triangles,\n" +
                "each belonging to a different connected components (CCs),\n" +
                "is lower than the ConnectDist threshold,\n" +
                "an additional edge connecting them is added to the dual graph.\n" +
                "This parameter was added to handle" +
                "meshes with multiple CCs.",
            "",
            Float.valueOf(hacd.connectDistance));

        addRow(get(HacdOption.numTrianglesDecimatedMesh),
            "Target number of triangles in the decimated mesh.\n" +
                "The decimation stage was added mainly to decrease the computational cost for dense meshes.\n" +
                "0 to turn off this feature",
            "",
            Integer.valueOf(hacd.numTrianglesDecimatedMesh));

        get(HacdOption.cdresult).setTooltipValue(
            "HACD, Hierarchical Approximate Convex Decomposition\n" +
                "Copyright (c) 2011 Alex Morgan (alex.morgan@mail.example)");
    }

    /*package*/
    enum HacdOption implements Parameter2 {

        /**
         * values() returns the constants in this order to ParameterPanel.init; each pairs a
         * translatable label with the value type that the casts in loadFromPanel depend on.
         */
        minNumClusters(EditorText.numMinClusters,
            ParameterType.INT),

        maxConcavity(EditorText.maxConcavity,
            ParameterType.FLOAT),

        addExtraDistPoints(EditorText.addExtraDistPoints,
            ParameterType.BOOLEAN),

        addFacePoints(EditorText.addFacePoints,
            ParameterType.BOOLEAN),

        connectDistance(EditorText.connectDist,
            ParameterType.FLOAT),

        numTrianglesDecimatedMesh(EditorText.meshDecimator,
            ParameterType.INT),

        /**
         * Holds the decomposition summary; only showSettings writes it, and loadFromPanel never
         * reads it.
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
         * Returns the constant's identifier, so renaming a constant also changes its name.
         */
        @Override
        public final String getName() {
            return name();
        }

        /**
         * @param label
         * @param valueType
         */
        private HacdOption(Translatable label,
                           ParameterType valueType) {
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
            // The enum gives no tooltip; rows get theirs through setTooltipValue in onLangChanged.
            return null;
        }

        @Override
        public final ParameterType getType() {
            return valueType;
        }
    }
}
