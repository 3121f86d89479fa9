/*
 * Lists one editable row per geometry of a chosen source index, so the user can link each geometry
 * to a material asset. init loads the current links from a MaterialLinker into a sorted map and
 * builds the rows. A change in a row's combo is passed to the linker's connect, and row focus sets
 * the linker's selected geometry. The shared choices list is rebuilt by refreshChoices and pushed
 * into every row's combo.
 */
package ixledex.editor.ui.screen.model.material;

import app.AppContext;
import app.Bound;
import app.MaterialMap;
import app.MaterialPlatformAsset;
import app.ModelBuildOptionsSet.Geometry;
import app.ProjectPanels;
import app.Service;
import app.ValidCallback;

import ixledex.editor.BonzaiEditor;

import com.ixledex.font.Anchor;
import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.ActionListener;
import com.ixledex.io.event.FocusEvent;
import com.ixledex.material.MaterialStandard;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.layout.LinearLayout;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Orientation;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.util.Array;

import java.util.Collection;
import java.util.TreeMap;

@Service
public class ModelMaterialList extends Panel {
	@Bound private AppContext bondedContext;
	
	@Bound BonzaiEditor editor;
	@Bound ProjectPanels materialIndex;
	
	MaterialLinker materialLinker;
	/**
	 * Shared by all rows' combos. Index 0 is an empty string, which the combo listener turns into
	 * a null asset, so picking it removes the link. It is followed by the editor's material
	 * graphs.
	 */
	private final Array<Object> choices;
	
	{
		choices = new Array<Object>();
	}
	
	public ModelMaterialList() {
		setLayout(new LinearLayout(Orientation.verticalDown));
	}
	
	/**
	 * Rebuilds the panel from scratch. Rows are removed before refreshChoices, so that call only
	 * refills the list, and a null linker leaves the panel empty. Rows are made only for
	 * geometries whose index equals sourceIndex: with sourceIndex 2, a geometry of index 0 gets no
	 * row.
	 */
	public final void init(MaterialLinker materialLinker, int sourceIndex) {
		this.materialLinker = materialLinker;
		removeAll();
		refreshChoices();
		
		if (this.materialLinker == null)
			return;
		
		final TreeMap<Geometry, MaterialPlatformAsset> connections;
		// A TreeMap orders keys by their natural ordering, so Geometry keys must be Comparable. A
		// geometry with no mesh path in the model is absent here, and get returns null for it.
		connections = new TreeMap<Geometry, MaterialPlatformAsset>();
		this.materialLinker.loadMaterials(connections);
		
		for (final Geometry geometry : this.materialLinker.geometries) {
			final Geometry key;
			key = geometry;
			if (key.index == sourceIndex) {
				add(new GeometryToMaterial(key, connections.get(key)));
			}
		}
	}
	
	/**
	 * Matches the row whose key is the same instance as geometry (reference comparison, not
	 * equals). Focusing that row switches it into editing through onFocusChanged.
	 */
	public final void select (Geometry geometry) {
		for (int i = 0, n = getNumWidgets(); i < n; i++) {
			final GeometryToMaterial g;
			g = (GeometryToMaterial)getWidget(i);
			if (g != null && g.key == geometry)
				bondedContext.getUI().setFocus(g);
		}
	}
	
	final void refreshChoices() {
		choices.clear();
		choices.add("");
		choices.addAll((Collection) editor.getMaterialGraphs());
		// Every widget added by init is a GeometryToMaterial row, which this cast relies on.
		for (int i = 0, n = getNumWidgets(); i < n; i++) {
			final GeometryToMaterial g;
			g = (GeometryToMaterial) getWidget(i);
			if (g != null) {
				g.materialCombo.setElements(choices);
			}
		}
	}
	
	class GeometryToMaterial extends Panel {
		final Geometry key;
		
		final ComboBox<Object> materialCombo;
		private final TextField valueField;
		private final Label browseButton, addButton;
		
		/**
		 * Shows the combo and buttons while the row has focus, and the read-only text otherwise.
		 * The combo and the text share grid column 2, so only one of them is visible. Focus also
		 * sets or clears the linker's selected geometry for this key.
		 */
		private void setEditing (boolean focusGained) {
			valueField.setVisible(!focusGained);
			materialCombo.setVisible(focusGained);
			browseButton.setVisible(focusGained);
			addButton.setVisible(focusGained);
			
			if (focusGained)
				materialLinker.selectGeometry(key);
			else
				materialLinker.deselectGeometry(key);
		}
		
		/**
		 * Selects asset in the combo and mirrors its text. If the combo does not hold it, both the
		 * combo selection and the text are cleared. Returns whether it was found.
		 */
		private boolean showMaterial (final MaterialPlatformAsset asset) {
			final boolean found;
			if ((found = materialCombo.setSelectedElement(asset)) == true)
				valueField.setText(asset.toString());
			else {
				materialCombo.setSelectedElement(null);
				valueField.setText(null);
			}
			
			return found;
		}
		
		GeometryToMaterial (final Geometry key, final MaterialPlatformAsset asset) {
			this.key = key;
			TextField keyText;
			
			keyText = new TextField();
			keyText.setEditable(false);
			keyText.setText(this.key.toString());
			keyText.setAutoPack(true);
			final Constraint cKeyText;
			cKeyText = keyText.getConstraint();
			cKeyText.gridX = 0;
			cKeyText.fillHeight = true;
			
			final Label label;
			label = new Label();
			label.setText(":");
			final Constraint cLabel;
			cLabel = label.getConstraint();
			cLabel.gridX = 1;
			cLabel.anchor = Anchor.Center;
			
			valueField = new TextField();
			valueField.setEditable(false);
			valueField.setAutoPack(true);
			final Constraint cValue;
			cValue = valueField.getConstraint();
			cValue.gridX = 2;
			cValue.gridWidth = 1;
			cValue.fillWidth = true;
			cValue.fillHeight = true;
			cValue.weightX = 1;
			
			browseButton = new Label();
			browseButton.setStyle("labelWithButton-default");
			browseButton.setText("...");
			browseButton.setVisible(false);
			final Constraint cBrowseButton;
			cBrowseButton = browseButton.getConstraint();
			cBrowseButton.gridX = 3;
			cBrowseButton.fillHeight = true;
			cBrowseButton.fillWidth = true;
			browseButton.addActionListener(new ActionListener() {
				@Override
				public final void actionPerformed(ActionEvent e) {
					// The browse callback only changes the combo's selection; links are written by
					// the combo's change listener.
					materialIndex.browseMaterial(new ValidCallback() {
						@Override
						public final void onValid(Object fromObject) {
							final MaterialPlatformAsset selected;
							selected = (MaterialPlatformAsset) fromObject;
							materialCombo.setSelectedElement(selected);
						}
					});
				}
			});
			
			addButton = new Label();
			addButton.setStyle("labelWithButton-default");
			addButton.setText("+");
			addButton.setVisible(false);
			final Constraint cAddButton;
			cAddButton = addButton.getConstraint();
			cAddButton.gridX = 4;
			cAddButton.fillHeight = true;
			cAddButton.fillWidth = true;
			addButton.addActionListener(new ActionListener() {
				@Override
				public final void actionPerformed(ActionEvent e) {
					// 1. Search for standard material connection in model asset.
					// 2. Start item creation browse.
					// 3. Callback selects the newly created asset for this geometry.
					// 4. If a standard material connection exists, copy its maps to the newly created asset.
					
					final MaterialStandard standard;
					// Assignments map a geometry to an Object, and only a String value names a
					// repository standard. In that case the new asset's default path is the
					// model's file path followed by that standard's name; otherwise no default
					// path or standard is used.
					Object m;
					m = materialLinker.assignments.get(key);
					final String defaultPath;
					
					if (m instanceof String) {
						standard = materialLinker.findRepoStandard((String) m);
						defaultPath = materialLinker.model.getFilePath() + standard.getName();
					} else {
						standard = null;
						defaultPath = null;
					}
					
					// The first callback marks the linker as edited; the second receives the
					// created asset.
					editor.getHistory().createAsset(defaultPath, new ValidCallback() {
						@Override
						public final void onValid (Object otherAsset) {
							materialLinker.markPending();
						}
					}, new ValidCallback() {
						@Override
						public final void onValid (Object otherAsset) {
							final MaterialPlatformAsset created;
							created = (MaterialPlatformAsset) otherAsset;
							// Copy maps from standard to new
							if (standard != null) {
								for (MaterialMap map : created.getPlatform().entries.values()) {
									// Only platform entries whose copyOfPlatform is null receive
									// the standard's default-surface maps.
									if (map.copyOfPlatform == null) {
										map.maps.set(standard.getSurfaceDefault().getMapList());
									}
								}
							}
							// Choices are refreshed first so the new asset is in the combo before
							// it is selected.
							refreshChoices();
							materialCombo.setSelectedElement(created);
						}
					});
				}
			});
			
			materialCombo = new ComboBox<Object>();
			materialCombo.setElements(choices);
			materialCombo.setMinSize(80, 0);
			materialCombo.setVisible(false);
			final Constraint cMaterialCombo;
			cMaterialCombo = materialCombo.getConstraint();
			cMaterialCombo.gridX = 2;
			cMaterialCombo.fillWidth = true;
			cMaterialCombo.weightX = 1;
			cMaterialCombo.anchor = Anchor.Left;
			
			// Runs after the combo has its choices, so an existing link can be found and shown.
			showMaterial(asset);
			
			// This listener is where a row writes its link. The empty entry passes null to
			// connect, which removes the geometry's mesh path, and connect does nothing when the
			// path is unchanged.
			materialCombo.addChangeListener(event -> {
				final Object element;
				element = materialCombo.getSelectedElement();
				valueField.setText(element.toString());
				
				MaterialPlatformAsset asset2;
				asset2 = null;
				if (element instanceof MaterialPlatformAsset) {
					asset2 = (MaterialPlatformAsset) element;
				}
				
				materialLinker.connect(key, asset2);
			});
			
			setInsets(0, 0, 0, 0);
			// GridLayout places children by their gridX constraints, not by the order they are
			// added.
			setLayout(new GridLayout());
			setAccurateMouseOver(false);
			add(keyText);
			add(valueField);
			add(browseButton);
			add(addButton);
			add(label);
			add(materialCombo);
			
			final Constraint c;
			c = getConstraint();
			c.fillWidth = true;
			c.weightX = 1;
			
			// Each child hands focus to the row, so clicking any part of it triggers
			// onFocusChanged and setEditing.
			setFocusable(true);
			keyText.setFocusOwner(this);
			valueField.setFocusOwner(this);
			browseButton.setFocusOwner(this);
			addButton.setFocusOwner(this);
			label.setFocusOwner(this);
			materialCombo.setFocusOwner(this);
		}
		
		@Override
		protected void onFocusChanged(UI ui, FocusEvent ufe) {
			super.onFocusChanged(ui, ufe);
			setEditing(ufe.isFocusGained());
		}
	}
}
