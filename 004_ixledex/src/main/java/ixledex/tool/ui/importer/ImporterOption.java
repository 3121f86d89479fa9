/*
 * Ties each importer option to its own check box that mirrors one engine setting on the IxleDex
 * singleton. A change listener writes the box's state into the engine whenever the user toggles
 * it. refresh reads the other way: it relabels the box from the string table and sets its check
 * state from the engine.
 */
package ixledex.tool.ui.importer;

import app.Strings;

import com.ixledex.IxleDex;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.Label;

enum ImporterOption {
	alphaCoverage,
	writerNormals,
	writer3dsSwapPos;
		
	/**
	 * Each constant owns one box. Instance initializers run in textual order, so this field is
	 * assigned before the block below registers its listener.
	 */
	private final CheckBox checkBox = new CheckBox(new Label());
	{
		checkBox.addChangeListener((ev) -> {
			boolean checked = checkBox.isSelected();
			// The switch dispatches on the constant itself. The default branch is reached only if
			// a constant has no matching case here.
			switch (this) {
				case alphaCoverage: IxleDex.get().setUseAlphaToCoverage(checked); break;
				case writerNormals: IxleDex.get().setWriterExportNormals(checked); break;
				case writer3dsSwapPos: IxleDex.get().setWriter3dsSwapPosition(checked); break;
				default: throw new RuntimeException();
			}
		});
	}
	public final CheckBox getCheckBox() {
		return this.checkBox;
	}
	
	/**
	 * The swapPosWritex text is a format string, so the 3ds option passes its extension in.
	 */
	public final void refresh() {
		String text = null;
		switch (this) {
			case alphaCoverage: text = Strings.useAlphaCoverage.getText(); break;
			case writerNormals: text = Strings.writeNormals.getText(); break;
			case writer3dsSwapPos: text = Strings.swapPosWritex.format("3ds"); break;
			default: throw new RuntimeException();
		}
		checkBox.setText(text);
		checkBox.setSelected(getEngineSetting());
	}
	private boolean getEngineSetting() {
		switch (this) {
			case alphaCoverage: return IxleDex.get().isUseAlphaToCoverage();
			case writerNormals: return IxleDex.get().isWriterExportNormals();
			case writer3dsSwapPos: return IxleDex.get().isWriter3dsSwapPosition();
			default: throw new RuntimeException();
		}
	}
	private void setEngineSetting(boolean value) {
		switch (this) {
			case alphaCoverage: IxleDex.get().setUseAlphaToCoverage(value); break;
			case writerNormals: IxleDex.get().setWriterExportNormals(value); break;
			case writer3dsSwapPos: IxleDex.get().setWriter3dsSwapPosition(value); break;
			default: throw new RuntimeException();
		}
	}
}
