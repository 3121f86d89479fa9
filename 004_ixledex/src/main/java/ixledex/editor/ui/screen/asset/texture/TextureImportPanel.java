/*
 * Dialog content for importing one texture: a path field, a browse action and a normal-map flag.
 * setTarget stores the callback and optional stream, and every path change runs validate, which
 * turns a non-empty path into a Stream and sets the message box's valid state. Choosing Yes or No
 * ends in finish, which sends an ImportRequest to the callback or cancels.
 */
package ixledex.editor.ui.screen.asset.texture;

import app.AppContext;
import app.Bound;
import app.Service;
import app.Strings;
import app.ValidCallback;

import ixledex.editor.BonzaiEditor;
import ixledex.tool.plugin.ui.Hud;
import ixledex.tool.plugin.ui.popup.MessageBox;

import com.ixledex.io.Stream;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

import java.io.File;

/** Import panel to import a single texture dialog an edit import settings. */
@Service
@WidgetXml("/ixledex/editor/ui/screen/asset/texture/textureimport-panel.ui.xml")
public class TextureImportPanel extends Hud.MessageBoxContent {

	@Bound
	private AppContext repository;
	@Bound
	private BonzaiEditor editor;

	private ValidCallback<ImportRequest> callback;
	private Stream stream;
	private MessageBox messageBox;
	/**
	 * Stream built from the path text by the last validate; null when the text is empty.
	 */
	private Stream resolvedStream;

	@BindToName("textureimport-texture")
	private Label textureLabel;
	@BindToName("textureimport-stream")
	TextField pathField;
	@BindToName("textureimport-open")
	private Label openLabel;
	@BindToName("textureimport-normalmap")
	private CheckBox normalMapCheckBox;

	@Override
	public MessageBox.Buttons getMessageType() {
		return MessageBox.Buttons.OkCancel;
	}

	final void setTarget(ValidCallback<ImportRequest> callback, Stream stream) {
		this.callback = callback;
		this.stream = stream;
		// With a given stream the path is preset and the normal-map option is hidden and off;
		// without one the field starts empty and the option is shown.
		if(stream != null) {
			pathField.setText(stream.getPath());
			normalMapCheckBox.setSelected(false);
			normalMapCheckBox.setVisible(false);
		}
		else {
			pathField.setText(null);
			normalMapCheckBox.setSelected(false);
			normalMapCheckBox.setVisible(true);
		}
		validate();
	}

	@Override
	public void init(MessageBox messageBox) {
		this.messageBox = messageBox;
		validate();
	}

	final void validate() {
		String text = pathField.getText();
		boolean valid = text != null && text.length() > 0;
		resolvedStream = valid ? new Stream(text) : null;

		// messageBox is set only by init, so validations before it only refresh resolvedStream.
		if(messageBox != null)
			messageBox.setValid(valid);
	}

	@Override
	public boolean onChoose(MessageBox.Buttons buttonGroup, MessageBox.Choice button) {
		switch (button) {
		case No:
			finish(false);
			break;
		case Yes:
			finish(true);
			break;
		default:
			// Choices other than Yes and No throw; handled ones always return true.
			throw new IllegalStateException();
		}
		return true;
	}

	private void finish(boolean accept) {
		// Revalidated so the request uses the path as it stands now; accepting with an empty path
		// cancels instead.
		validate();
		if(accept && resolvedStream != null) {
			ImportRequest request = new ImportRequest();
			request.stream = resolvedStream;
			request.normalMap = normalMapCheckBox.isSelected();
			callback.onValid(request);
		}
		else
			callback.cancel();
	}

	@BindAutoInit
	public final void widgetAutoInit() {
		bindTo(this);

		textureLabel.setTextObject(Strings.texture);
		openLabel.setTextObject(Strings.open);
		normalMapCheckBox.setTextObject(Strings.normalMap);
		// A typed path (a cube map's folder) is checked as a browsed one.
		pathField.addChangeListener(event -> validate());

		openLabel.addActionListener(event -> {
			ValidCallback<File> fileCallback = new ValidCallback<File>() {
				@Override
				public final void cancel() {
					// Cancelling the browser empties the path, which makes the dialog invalid.
					pathField.setText(null);
					validate();
				}

				@Override
				public final void onValid(File file) {
					applyFile(file);
				}

				private void applyFile(File file) {
					pathField.setText(file.getPath());
					validate();
				}
			};
			// With a stream, a file is browsed, passing the stream's name without extension;
			// otherwise a folder is browsed.
			if(stream != null) {
				String name = stream.trimExtension().getName();
				repository.getHud().browseFileWithTitle(fileCallback, Strings.texture, name);
			}
			else
				repository.getHud().browseFolder(fileCallback, Strings.texture);
		});
	}
}
