/*
 * Shows one mesh's name, linked joint and volume, plus an editable table of one chosen kind of
 * vertex, face or skinning data, and writes table edits straight back into the mesh. The combo box
 * index is the mode, and each selection builds a fresh GeometryTableModel whose row count is
 * summed over all the mesh's geometries when it is constructed. The model's getElement and
 * setElement walk the geometries in order, skipping whole blocks of rows until they reach the
 * block that holds the requested row, then read or write one entry through reusable scratch
 * objects. widgetAutoInit wires the widgets and listeners; init then loads a mesh and rebuilds the
 * table.
 */
package ixledex.tool.ui.mesheditor;

import app.Strings;

import com.ixledex.io.ParserUtils;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.model.Face;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.VertexData;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Table;
import com.ixledex.ui.widget.TableModel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

/** Panel showing the geometry values of one mesh (positions, faces etc.) in an editable table. */
@WidgetXml("/ixledex/tool/ui/mesheditor/mesh-geometry.ui.xml")
public class MeshGeometryPanel extends Panel {

	/**
	 * Presents the geometries of one mesh as a single flat list of rows for one mode, stacking
	 * each geometry's entries after those of the one before it.
	 */
	static final class GeometryTableModel implements TableModel {

		/**
		 * Scratch objects reused by every getElement and setElement call, so no object is
		 * allocated per cell; cell values are returned as boxed copies, so callers never hold
		 * these objects.
		 */
		private final Vec3 scratchVec3 = new Vec3();
		private final Vec2 scratchVec2 = new Vec2();
		private final Face scratchFace = new Face();
		private final byte[] scratchColor = new byte[4];

		private final Mesh mesh;

		/**
		 * Fixed at construction, so a change in the number of entries needs a new model, which
		 * refreshTableModel creates.
		 */
		private final int rowCount;
		/**
		 * One of the MODE_ constants; any other value, such as combo index 0, matches no case,
		 * giving zero rows and no columns.
		 */
		private final int mode;
		private final String[] columnTitles;

		GeometryTableModel(final Mesh mesh, final int mode) {
			// Adds up each geometry's entry count for the mode; a geometry whose array for that
			// mode is null adds nothing, e.g. geometries with 10 and 6 positions give 16 position
			// rows.
			int rowCount = 0;
			if(mesh != null) {
				for(GeometryData g : mesh.getGeometries()) {
					final VertexData vd = g.getVertices();
					switch(mode) {
					case MODE_POSITION:
						if(vd.positions != null)
							rowCount += vd.positions.length;
						break;
					case MODE_TEX_COORD:
						if(vd.texCoords != null)
							rowCount += vd.texCoords.length;
						break;
					case MODE_TEX_COORD2:
						if(vd.texCoords2 != null)
							rowCount += vd.texCoords2.length;
						break;
					case MODE_NORMAL:
						if(vd.normals != null)
							rowCount += vd.normals.length;
						break;
					case MODE_TANGENT:
						if(vd.tangents != null)
							rowCount += vd.tangents.length;
						break;
					case MODE_COLOR:
						if(vd.colors != null)
							rowCount += vd.colors.length;
						break;
					case MODE_FACE:
						// Faces have no null check here; every geometry adds its face count.
						rowCount += g.getFaceData().faces.getNumFaces();
						break;
					// Shifting left by two multiplies by four, so 3 skinned vertices add 12 rows.
					case MODE_SKIN:
						// four joint/weight rows per skinned vertex
						if(vd.hasSkinning())
							rowCount += vd.skin.skinVertices.length << 2;
						break;
					case MODE_BIND_POSE_POS:
						// Both bind-pose modes take their row count from the positions array and
						// need skinning, bind-pose positions and positions to be present.
						if(vd.hasSkinning() && vd.getBindPosePos() != null && vd.positions != null)
							rowCount += vd.positions.length;
						break;
					case MODE_BIND_POSE_NRM:
						if(vd.hasSkinning() && vd.getBindPosePos() != null && vd.positions != null)
							rowCount += vd.positions.length;
						break;
					}
				}
			}

			this.mesh = mesh;
			this.mode = mode;
			this.rowCount = rowCount;
			// The column count follows from these titles; column 0 always holds the row number.
			switch(mode) {
			case MODE_POSITION:
			case MODE_NORMAL:
			case MODE_TANGENT:
			case MODE_BIND_POSE_POS:
			case MODE_BIND_POSE_NRM:
				columnTitles = new String[] {"#", "X", "Y", "Z"};
				break;
			case MODE_TEX_COORD:
			case MODE_TEX_COORD2:
				columnTitles = new String[] {"#", "U", "V"};
				break;
			case MODE_COLOR:
				columnTitles = new String[] {"#", "R", "G", "B", "A"};
				break;
			case MODE_FACE:
				columnTitles = new String[] {"#", "0", "1", "2"};
				break;
			case MODE_SKIN:
				// Skin column titles come from localized strings, while the other titles are fixed
				// text.
				columnTitles = new String[] {"#", Strings.joint.getText(), Strings.weight.getText()};
				break;
			default:
				columnTitles = new String[0];
				break;
			}
		}

		@Override
		public final int getNumRows() {
			return rowCount;
		}

		@Override
		public final int getNumColumns() {
			return columnTitles.length;
		}

		@Override
		public final Object getTitle(final int column) {
			return columnTitles[column];
		}

		private String columnName(final int column) {
			return columnTitles[column];
		}

		@Override
		public final boolean isElementEditable(final int row, final int column) {
			// Only the row-number column is read-only; every data column accepts edits through
			// setElement.
			return column != 0;
		}

		@Override
		public final Object getTooltip(final int row, final int column) {
			return null;
		}

		@Override
		public final Object getElement(final int row, int column) {
			// Finds the geometry that holds the row by adding up block sizes: with blocks of 10
			// and 6 positions, row 12 skips the first block (rowCounted becomes 10) and lands on
			// index 2 of the second.
			if(mesh != null) {
				int rowCounted = 0;
				for(GeometryData geometry : mesh.getGeometries()) {
					final VertexData vd = geometry.getVertices();
					switch(mode) {
					case MODE_BIND_POSE_POS: {
						if(vd.hasSkinning() && vd.getBindPosePos() != null && vd.positions != null) {
							final int numElements = vd.positions.length;
							if(rowCounted + numElements > row) {
								// The lookup uses the index local to this geometry, row minus
								// rowCounted.
								vd.getBindPosePos().get(row - rowCounted, scratchVec3);
								switch(column) {
								// Column 0 shows the global table row, not the index within the
								// geometry.
								case 0: return row;
								case 1: return scratchVec3.x;
								case 2: return scratchVec3.y;
								case 3: return scratchVec3.z;
								}
							} else {
								rowCounted += numElements;
							}
						}
						break;
					}
					case MODE_BIND_POSE_NRM: {
						if(vd.hasSkinning() && vd.getBindPosePos() != null && vd.positions != null) {
							final int numElements = vd.positions.length;
							if(rowCounted + numElements > row) {
								vd.getBindPoseNrm().get(row - rowCounted, scratchVec3);
								switch(column) {
								case 0: return row;
								case 1: return scratchVec3.x;
								case 2: return scratchVec3.y;
								case 3: return scratchVec3.z;
								}
							} else {
								rowCounted += numElements;
							}
						}
						break;
					}
					case MODE_POSITION:
						if(vd.positions != null) {
							final int numElements = vd.positions.length;
							if(rowCounted + numElements > row) {
								vd.positions.get(row - rowCounted, scratchVec3);
								switch(column) {
								case 0: return row;
								case 1: return scratchVec3.x;
								case 2: return scratchVec3.y;
								case 3: return scratchVec3.z;
								}
							} else {
								rowCounted += numElements;
							}
						}
						break;
					case MODE_NORMAL:
						if(vd.normals != null) {
							final int numElements = vd.normals.length;
							if(rowCounted + numElements > row) {
								vd.normals.get(row - rowCounted, scratchVec3);
								switch(column) {
								case 0: return row;
								case 1: return scratchVec3.x;
								case 2: return scratchVec3.y;
								case 3: return scratchVec3.z;
								}
							} else {
								rowCounted += numElements;
							}
						}
						break;
					case MODE_TANGENT:
						if(vd.tangents != null) {
							final int numElements = vd.tangents.length;
							if(rowCounted + numElements > row) {
								vd.tangents.get(row - rowCounted, scratchVec3);
								switch(column) {
								case 0: return row;
								case 1: return scratchVec3.x;
								case 2: return scratchVec3.y;
								case 3: return scratchVec3.z;
								}
							} else {
								rowCounted += numElements;
							}
						}
						break;
					case MODE_TEX_COORD:
						if(vd.texCoords != null) {
							final int numElements = vd.texCoords.length;
							if(rowCounted + numElements > row) {
								vd.texCoords.get(row - rowCounted, scratchVec2);
								switch(column) {
								case 0: return row;
								case 1: return scratchVec2.x;
								case 2: return scratchVec2.y;
								}
							} else {
								rowCounted += numElements;
							}
						}
						break;
					case MODE_TEX_COORD2:
						if(vd.texCoords2 != null) {
							final int numElements = vd.texCoords2.length;
							if(rowCounted + numElements > row) {
								vd.texCoords2.get(row - rowCounted, scratchVec2);
								switch(column) {
								case 0: return row;
								case 1: return scratchVec2.x;
								case 2: return scratchVec2.y;
								}
							} else {
								rowCounted += numElements;
							}
						}
						break;
					case MODE_COLOR:
						if(vd.colors != null) {
							final int numElements = vd.colors.length;
							if(rowCounted + numElements > row) {
								vd.colors.get(row - rowCounted, scratchColor);
								switch(column) {
								case 0: return row;
								// Masking with 0xff turns the signed byte into 0..255, so a stored
								// byte of -1 shows as 255.
								case 1: return scratchColor[0] & 0xff;
								case 2: return scratchColor[1] & 0xff;
								case 3: return scratchColor[2] & 0xff;
								case 4: return scratchColor[3] & 0xff;
								}
							} else {
								rowCounted += numElements;
							}
						}
						break;
					case MODE_FACE: {
						final Faces faces = geometry.getFaceData().faces;
						final int numElements = faces.getNumFaces();
						if(rowCounted + numElements > row) {
							faces.get(row - rowCounted, scratchFace);
							switch(column) {
							case 0: return row;
							case 1: return scratchFace.getIndice(0);
							case 2: return scratchFace.getIndice(1);
							case 3: return scratchFace.getIndice(2);
							}
						} else {
							rowCounted += numElements;
						}
						break;
					}
					case MODE_SKIN: {
						if(vd.hasSkinning()) {
							// Each skinned vertex takes four consecutive rows, one per
							// joint/weight slot.
							final int numElements = vd.skin.skinVertices.length << 2;
							if(rowCounted + numElements > row) {
								// The local row splits into vertex and slot: local row 7 gives
								// vertex 1 (7 / 4) and slot 3 (7 % 4).
								final int srcRow = (row - rowCounted);
								final int srcIndex = srcRow / 4;
								final int srcComp = srcRow % 4;
								final int jointID = vd.skin.skinVertices.getMatrixID(srcIndex, srcComp);
								final float weight = vd.skin.skinVertices.getWeight(srcIndex, srcComp);
								switch(column) {
								// The row column shows the table row divided by four, so all four
								// slot rows of a vertex share one number.
								case 0: return row / 4;
								case 1: return jointID;
								case 2: return weight;
								}
							} else {
								rowCounted += numElements;
							}
						}
						break;
					}
					}
				}
			}
			// Reached when no geometry holds the row or the column has no case; the cell then
			// shows an empty string.
			return Strings.empty;
		}

		@Override
		public final void setElement(final int row, final int column, final String value) {
			if(mesh != null) {
				int rowCounted = 0;
				// The label lets a match leave the geometry loop at once; rowCounted is not
				// advanced on a match, so without the labelled break a later geometry could also
				// pass the bound test and be written to.
				row:
				for(GeometryData geometry : mesh.getGeometries()) {
					final VertexData vd = geometry.getVertices();
					switch(mode) {
					case MODE_BIND_POSE_POS: {
						if(vd.hasSkinning() && vd.getBindPosePos() != null && vd.positions != null) {
							final int numElements = vd.positions.length;
							if(rowCounted + numElements > row) {
								final int srcRow = (row - rowCounted);
								// Reading first keeps the other two components unchanged when only
								// one of them is edited.
								vd.getBindPosePos().get(srcRow, scratchVec3);
								switch(column) {
								case 1: scratchVec3.x = ParserUtils.toFloat(value); break;
								case 2: scratchVec3.y = ParserUtils.toFloat(value); break;
								case 3: scratchVec3.z = ParserUtils.toFloat(value); break;
								}
								vd.getBindPosePos().set(srcRow, scratchVec3);
								break row;
							} else {
								rowCounted += numElements;
							}
						}
						break;
					}
					case MODE_BIND_POSE_NRM: {
						if(vd.hasSkinning() && vd.getBindPosePos() != null && vd.positions != null) {
							final int numElements = vd.positions.length;
							if(rowCounted + numElements > row) {
								final int srcRow = (row - rowCounted);
								vd.getBindPoseNrm().get(srcRow, scratchVec3);
								switch(column) {
								case 1: scratchVec3.x = ParserUtils.toFloat(value); break;
								case 2: scratchVec3.y = ParserUtils.toFloat(value); break;
								case 3: scratchVec3.z = ParserUtils.toFloat(value); break;
								}
								vd.getBindPoseNrm().set(srcRow, scratchVec3);
								break row;
							} else {
								rowCounted += numElements;
							}
						}
						break;
					}
					case MODE_POSITION:
						if(vd.positions != null) {
							final int numElements = vd.positions.length;
							if(rowCounted + numElements > row) {
								final int srcRow = (row - rowCounted);
								vd.positions.get(srcRow, scratchVec3);
								switch(column) {
								case 1: scratchVec3.x = ParserUtils.toFloat(value); break;
								case 2: scratchVec3.y = ParserUtils.toFloat(value); break;
								case 3: scratchVec3.z = ParserUtils.toFloat(value); break;
								}
								vd.positions.set(srcRow, scratchVec3);
								break row;
							} else {
								rowCounted += numElements;
							}
						}
						break;
					case MODE_NORMAL:
						if(vd.normals != null) {
							final int numElements = vd.normals.length;
							if(rowCounted + numElements > row) {
								final int srcRow = (row - rowCounted);
								vd.normals.get(srcRow, scratchVec3);
								switch(column) {
								case 1: scratchVec3.x = ParserUtils.toFloat(value); break;
								case 2: scratchVec3.y = ParserUtils.toFloat(value); break;
								case 3: scratchVec3.z = ParserUtils.toFloat(value); break;
								}
								vd.normals.set(srcRow, scratchVec3);
								break row;
							} else {
								rowCounted += numElements;
							}
						}
						break;
					case MODE_TANGENT:
						if(vd.tangents != null) {
							final int numElements = vd.tangents.length;
							if(rowCounted + numElements > row) {
								final int srcRow = (row - rowCounted);
								vd.tangents.get(srcRow, scratchVec3);
								switch(column) {
								case 1: scratchVec3.x = ParserUtils.toFloat(value); break;
								case 2: scratchVec3.y = ParserUtils.toFloat(value); break;
								case 3: scratchVec3.z = ParserUtils.toFloat(value); break;
								}
								vd.tangents.set(srcRow, scratchVec3);
								break row;
							} else {
								rowCounted += numElements;
							}
						}
						break;
					case MODE_TEX_COORD:
						if(vd.texCoords != null) {
							final int numElements = vd.texCoords.length;
							if(rowCounted + numElements > row) {
								final int srcRow = (row - rowCounted);
								vd.texCoords.get(srcRow, scratchVec2);
								switch(column) {
								case 1: scratchVec2.x = ParserUtils.toFloat(value); break;
								case 2: scratchVec2.y = ParserUtils.toFloat(value); break;
								}
								vd.texCoords.set(srcRow, scratchVec2);
								break row;
							} else {
								rowCounted += numElements;
							}
						}
						break;
					case MODE_TEX_COORD2:
						if(vd.texCoords2 != null) {
							final int numElements = vd.texCoords2.length;
							if(rowCounted + numElements > row) {
								final int srcRow = (row - rowCounted);
								vd.texCoords2.get(srcRow, scratchVec2);
								switch(column) {
								case 1: scratchVec2.x = ParserUtils.toFloat(value); break;
								case 2: scratchVec2.y = ParserUtils.toFloat(value); break;
								}
								vd.texCoords2.set(srcRow, scratchVec2);
								break row;
							} else {
								rowCounted += numElements;
							}
						}
						break;
					case MODE_COLOR:
						if(vd.colors != null) {
							final int numElements = vd.colors.length;
							if(rowCounted + numElements > row) {
								final int srcRow = (row - rowCounted);
								vd.colors.get(srcRow, scratchColor);
								switch(column) {
								// Entered values are clamped to 0..255 before the byte cast, e.g.
								// "300" is stored as 255 and "-5" as 0; 255 is stored as byte -1
								// and reads back as 255.
								case 1: scratchColor[0] = (byte)MathFunc.clamp(ParserUtils.toInt(value).intValue(), 0, 255); break;
								case 2: scratchColor[1] = (byte)MathFunc.clamp(ParserUtils.toInt(value).intValue(), 0, 255); break;
								case 3: scratchColor[2] = (byte)MathFunc.clamp(ParserUtils.toInt(value).intValue(), 0, 255); break;
								case 4: scratchColor[3] = (byte)MathFunc.clamp(ParserUtils.toInt(value).intValue(), 0, 255); break;
								}
								vd.colors.set(srcRow, scratchColor);
								break row;
							} else {
								rowCounted += numElements;
							}
						}
						break;
					case MODE_FACE: {
						final Faces faces = geometry.getFaceData().faces;
						final int numElements = faces.getNumFaces();
						if(rowCounted + numElements > row) {
							final int srcRow = (row - rowCounted);
							faces.get(srcRow, scratchFace);
							switch(column) {
							// Face columns 1 to 3 set the face's three vertex indices.
							case 1: scratchFace.setIndice(0, ParserUtils.toInt(value)); break;
							case 2: scratchFace.setIndice(1, ParserUtils.toInt(value)); break;
							case 3: scratchFace.setIndice(2, ParserUtils.toInt(value)); break;
							}
							faces.set(srcRow, scratchFace);
							break row;
						} else {
							rowCounted += numElements;
						}
						break;
					}
					case MODE_SKIN: {
						if(vd.hasSkinning()) {
							// Skin data is written straight into skinVertices by vertex and slot,
							// with no scratch copy.
							final int numElements = vd.skin.skinVertices.length << 2;
							if(rowCounted + numElements > row) {
								final int srcRow = (row - rowCounted);
								final int srcIndex = srcRow / 4;
								final int srcComp = srcRow % 4;
								// Column 1 sets the joint ID for the slot and column 2 sets its
								// weight.
								switch(column) {
								case 1: vd.skin.skinVertices.setMatrixID(srcIndex, srcComp, ParserUtils.toInt(value)); return;
								case 2: vd.skin.skinVertices.setWeight(srcIndex, srcComp, ParserUtils.toFloat(value)); break;
								}
								break row;
							} else {
								rowCounted += numElements;
							}
						}
						break;
					}
					}
				}
			}
		}

	}

	/**
	 * Each value equals the position of its label in geomTypeBox, since the selected index is
	 * passed to the model as the mode; index 0 is the null entry and has no mode.
	 */
	private static final int MODE_POSITION = 1;
	private static final int MODE_TEX_COORD = 2;
	private static final int MODE_TEX_COORD2 = 3;
	private static final int MODE_NORMAL = 4;
	private static final int MODE_COLOR = 5;
	private static final int MODE_TANGENT = 6;
	private static final int MODE_FACE = 7;
	private static final int MODE_SKIN = 8;
	private static final int MODE_BIND_POSE_POS = 9;
	private static final int MODE_BIND_POSE_NRM = 10;

	/**
	 * Kept for the listeners: the name listener writes to mesh and notifies editor, and
	 * refreshTableModel builds its model from mesh.
	 */
	private MeshEditor editor;
	private Mesh mesh;

	@BindToName("meshgeom-nameLabel")       private Label nameLabel;
	@BindToName("meshgeom-name")            private TextField nameField;
	@BindToName("meshgeom-linktojointLabel") private Label linkToJointLabel;
	@BindToName("meshgeom-linktojoint")     private TextField linkToJointField;
	@BindToName("meshgeom-volumeLabel")     private Label volumeLabel;
	@BindToName("meshgeom-volume")          private TextField volumeField;
	@BindToName("meshgeom-geomtypeLabel")   private Label geomTypeLabel;
	@BindToName("meshgeom-geomtype")   		private ComboBox<Object> geomTypeBox;
	@BindToName("meshgeom-geomtable")       private Table geomTable;

	/**
	 * Fills the fields from the mesh, or clears them when mesh is null, then rebuilds the table
	 * for the current combo selection; it uses the bound widgets, so it expects widgetAutoInit to
	 * have run.
	 */
	public void init(final MeshEditor editor, final Mesh mesh) {
		this.editor = editor;
		this.mesh = mesh;

		IVolume volume;

		final boolean meshValid = mesh != null;
		if(meshValid) {
			nameField.setText(mesh.name);
			linkToJointField.setText(mesh.getLinkToJoint());
			// The volume shown is the one the mesh returns for oriented options of the default
			// volume type.
			volume = mesh.getVolume(VolumeOptions.oriented(VolumeType.DEFAULT));
		} else {
			nameField.setText("");
			linkToJointField.setText("");
			volume = null;
		}

		// With no mesh or no volume the field shows "0".
		if(volume != null)
			volumeField.setText(Float.toString(volume.getVolume()));
		else
			volumeField.setText("0");

		// The name can be edited only when a mesh is present.
		nameField.setEnabled(meshValid);

		refreshTableModel();
	}

	/**
	 * Selects index 0, the null entry, whose mode matches no case, so a model built for it has no
	 * rows and no columns.
	 */
	public void clearGeometryTable() {
		geomTypeBox.setSelectedIndex(0);
	}

	private void refreshTableModel() {
		// A new model is built every time, since row count and column titles are fixed when a
		// model is constructed.
		geomTable.setTableModel(new GeometryTableModel(mesh, geomTypeBox.getSelectedIndex()));
	}

	@BindAutoInit
	public final void widgetAutoInit() {
		// Binding comes first, since every following line uses the @BindToName fields.
		bindTo(this);

		volumeLabel.setTextObject(Strings.volume);
		nameLabel.setTextObject(Strings.name);
		linkToJointLabel.setTextObject(Strings.linkToJoint);
		// The first combo entry is null and has no label, so index 0 stands for no mode.
		geomTypeLabel.setTextObject(Strings.vertexData);

		// labels for selection list of geometry views,
		// do not change order without changing the mode-IDs above,
		// when adding a new mode-ID, just append and add it their too!

		geomTypeBox.setElements(new Object[] {
			null,
			Strings.positions,
			Strings.texCoords,
			Strings.texCoords2,
			Strings.normals,
			Strings.colors,
			Strings.tangents,
			Strings.faceIndices,
			Strings.boneIDWeight,
			Strings.bindPosePos,
			Strings.bindPoseNrm
		});

		// Copies the typed name into the mesh and notifies the editor, but only when
		// isValueAdjusting reports true; otherwise the change is ignored.
		nameField.addChangeListener(event -> {
			if(!nameField.isValueAdjusting()) return;
			mesh.name = nameField.getText();
			editor.callback.onGeometryChanged();
		});

		// Each change of selection rebuilds the table for the new mode.
		geomTypeBox.addChangeListener(event -> refreshTableModel());
	}

}
