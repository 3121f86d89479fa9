/*
 * Panel hosting a one-line command field: pressing Enter takes the text, removes the field and
 * runs the command. "--help" shows a message box listing the commands. "--autoBrowseByExt=<ext>"
 * asks the user to pick a file and walks it as a background task, collecting paths whose extension
 * matches. It then loads the first match and adds Next and Reload labels to step through the rest.
 * init must run before show, which reads the stored viewer.
 */
package ixledex.viewer.ui;

import app.ModelImportWidgetFactory;
import app.ModelLoadCommand;
import app.ValidCallback;

import ixledex.tool.io.FileUtils;
import ixledex.tool.io.FileWalker;
import ixledex.tool.plugin.ui.DialogAction;
import ixledex.tool.plugin.ui.popup.MessageBox;
import ixledex.viewer.ModelViewer;

import com.ixledex.font.Anchor;
import com.ixledex.io.Stream;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.util.Array;

import java.io.File;
import java.nio.file.Path;

public class CommandPrompt extends Panel {
	
	private static final String HELP_OPTION = "--help";
	private static final String AUTO_BROWSE_OPTION = "--autoBrowseByExt=";
	
	ModelViewer viewerModule;
	private final TextField commandField = new TextField();
	
	/**
	 * Stores the viewer used by every later step and prefills the field with the help command.
	 */
	public void init(final ModelViewer mod) {
		viewerModule = mod;
		commandField.setLocationAnchor(Anchor.Center);
		commandField.setLocationRefAnchor(Anchor.Center);
		commandField.setAutoPackWidth(true);
		commandField.setText(HELP_OPTION);
		commandField.addKeyListener(new com.ixledex.io.event.KeyListener(){
			@Override
			public boolean keyPressed(KeyEvent ke) {
				switch(ke.getKeyCode()){
					// Only Enter is consumed; returning false for other keys leaves them to the
					// field.
					case '\n':
						String text = commandField.getText();
						remove(commandField);
						executeCommand(text);
						return true;
					default:
						return false;
				}
			}
		});
	}
	
	public final void show() {
		// Clears the Next, Reload and file labels of a previous browse before re-adding the field.
		removeAll();
		add(commandField);
		setVisible(true);
		if(commandField.isFocusable())
		viewerModule.getApplication().getUI().setFocus(commandField);
	}
	
	public final void hide() {
		removeAll();
		setVisible(false);
	}
	
	private void executeCommand(String command){
		if(command==null) return;
		// Exact match only, so "--help " with a trailing space falls to the unknown-command
		// message.
		if(command.equals(HELP_OPTION)){
			showHelp();
		} else if(command.startsWith(AUTO_BROWSE_OPTION)){
			// For "--autoBrowseByExt=obj" the remaining extension is "obj".
			command = command.substring(AUTO_BROWSE_OPTION.length());
			browseModels(command);
		} else {
			showUnknownCommand();
		}
	}
	
	private void showHelp(){
		MessageBox.show(viewerModule.getApplication(), MessageBox.Buttons.Ok, null,
		  "Prompt Command",
		  HELP_OPTION+": show list of command\n"+
		  AUTO_BROWSE_OPTION+"<ext>: open a succession of model\n"+
		  "  in a directory and subdirectories filtered by extension\n"
		);
	}
	private void showUnknownCommand(){
		MessageBox.show(viewerModule.getApplication(), MessageBox.Buttons.Ok, null,
		  null,
		  "Unknown command, use "+HELP_OPTION+" to show list of valid command"
		);
	}
	private void browseModels(final String ext){
		viewerModule.getApplication().getDialogs().chooseFile(new ValidCallback() {
			private void loadFile(File file) {
				browseDirectory(file, ext);
			}


			@Override
			public void onCancel() {
				viewerModule.getApplication().getDialogs().closeDialog(DialogAction.abortDialog);
			}

			@Override
			public void onValid(Object file) {
				loadFile((File) file);
			}
		}, null);
	}
	private void browseDirectory(File f, final String ext) {
		FileWalker walker = new FileWalker(f.toPath(), new FileWalker.FileListener() {
			// Filled during the walk and handed to showModelList once onFinished fires.
			private final Array<Path> matches = new Array<>();

			@Override
			public void onFile(Path path, String root) {
				// Case-insensitive, so a file ending in .OBJ matches ext "obj".
				if(new Stream(FileUtils.getFileName(path)).getExtension().equalsIgnoreCase(ext))
					matches.add(path);
			}

			@Override
			public void onFinished(){
				showModelList(matches);
			}
		});
		viewerModule.getApplication().getTaskRunner().submit(walker.getTask());
	}
	private void showModelList(final Array<Path> matches){
		// With no matching file the panel is hidden instead of showing empty controls.
		if(matches.isEmpty()){
			hide();
			return;
		}
		Label file = new Label();
		Label nextLabel = new Label();
		Label reloadLabel = new Label();
		
		nextLabel.setText("Next");
		nextLabel.setStyle("labelWithButton-default");
		nextLabel.setLocation(5, 75);
		nextLabel.addActionListener((e) -> {
			// Index 0 always holds the model on screen, so Next drops it and loads the new head;
			// removing the last one hides the panel.
			matches.remove(0);
			if(matches.isEmpty()){
				hide();
				return;
			}
			Path path = matches.get(0);
			file.setText(FileUtils.getAbsolutePathString(path));
			ModelLoadCommand cmd = new ModelLoadCommand(ModelLoadCommand.createSettings(path.toFile()));
			cmd.loadModel(viewerModule);
		});
		
		reloadLabel.setStyle("labelWithButton-default");
		reloadLabel.setText("Reload");
		reloadLabel.setLocation(5, 55);
		reloadLabel.addActionListener((e) -> {
			// Reloads the current head through the import widget factory rather than
			// ModelLoadCommand directly, without advancing the list.
			Path path = matches.get(0);
			file.setText(FileUtils.getAbsolutePathString(path));
			new ModelImportWidgetFactory(ModelLoadCommand.createSettings(path.toFile())).run(viewerModule);
		});

		file.setStyle("labelWithBorder-default");
		file.setLocation(5, 30);

		add(nextLabel);
		add(reloadLabel);
		add(file);
		
		// The first match loads right away, so the first Next press moves to the second.
		Path path = matches.get(0);
		file.setText(FileUtils.getAbsolutePathString(path));
		ModelLoadCommand cmd = new ModelLoadCommand(ModelLoadCommand.createSettings(path.toFile()));
		cmd.loadModel(viewerModule);
	}
	
}
