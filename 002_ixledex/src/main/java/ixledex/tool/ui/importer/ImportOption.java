/*
 * Ties three boolean settings of the IxleDex singleton to checkboxes, one per enum constant. A
 * change listener pushes each checkbox state into the matching setter. refreshCheckBox pulls the
 * localized label and the current setting back into the box, so it has to run before the boxes are
 * shown with meaningful text.
 */
package ixledex.tool.ui.importer;

import app.Strings;

import com.ixledex.IxleDex;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.Label;

enum ImportOption {
	alphaCoverage ,writerNormals ,writer3dsSwapPos;


	/**
	 * Each constant builds its own checkbox when the enum initializes, with an empty label until
	 * refreshCheckBox fills it.
	 */
	private final CheckBox checkBox = new CheckBox(new Label());

	private ImportOption () {
		// The switch on this constant picks which IxleDex setter receives the new selection; every
		// constant has a case, so the default branch is not reached.
		checkBox.addChangeListener((event) ->
		{
			boolean selected = checkBox.isSelected();

			switch (this) {
			case alphaCoverage:
				IxleDex.get().setUseAlphaToCoverage(selected);
				break;
			case writerNormals:
				IxleDex.get().setWriterExportNormals(selected);
				break;
			case writer3dsSwapPos:
				IxleDex.get().setWriter3dsSwapPosition(selected);
				break;
			default:
				throw new RuntimeException();
			}
		});
	}

	public final CheckBox getCheckBox () {
		return checkBox;
	}

	public final void refreshCheckBox() {
		checkBox.setText(
			switch (this) {
			case alphaCoverage -> Strings.useAlphaCoverage.getText();
			case writerNormals -> Strings.writeNormals.getText();
			// The 3ds label is a format string filled with the format name, not a fixed text.
			case writer3dsSwapPos -> Strings.swapPosWritex.format("3ds");
			}
		);


		checkBox.setSelected (
			switch(this) {
			case alphaCoverage -> IxleDex.get().isUseAlphaToCoverage();
			case writerNormals -> IxleDex.get().isWriterExportNormals();
			case writer3dsSwapPos -> IxleDex.get().isWriter3dsSwapPosition();
			}
		);
	}

	/**
	 * Reads the same setting that refreshCheckBox shows, chosen per constant.
	 */
	private boolean getSetting () {
		 return switch(this) {
		 	case alphaCoverage -> IxleDex.get().isUseAlphaToCoverage();
		 	case writerNormals -> IxleDex.get().isWriterExportNormals();
	 		case writer3dsSwapPos -> IxleDex.get().isWriter3dsSwapPosition();
		 };
	}

	/**
	 * Writes the setting chosen per constant, as the checkbox listener does.
	 */
	private void setSetting (boolean value) {
		 switch(this) {
		 case alphaCoverage:
			 IxleDex.get().setUseAlphaToCoverage(value);
			 break;
		 case writerNormals:
			 IxleDex.get().setWriterExportNormals(value);
			 break;
		 case writer3dsSwapPos:
			 IxleDex.get().setWriter3dsSwapPosition(value);
			 break;
		 default:
			 throw new RuntimeException();
		 }
	}
}
