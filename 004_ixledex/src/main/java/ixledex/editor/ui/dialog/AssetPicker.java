/*
 * Shows a collection of named paths, sorted by name, in an asset list dialog and reports which one
 * the user picks. Every public method funnels into showAssetPicker. With a callback the answer
 * arrives through onValid or onCancel. Without one the dialog is shown either modally, returning
 * the HUD's confirm result, or as a plain widget returning true.
 */
package ixledex.editor.ui.dialog;

import app.AppContext;
import app.NamedPath;
import app.ValidCallback;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.EditorText;
import ixledex.tool.plugin.ui.DialogAction;
import ixledex.tool.plugin.ui.popup.MessageBox;

import com.ixledex.util.Array;

import java.util.Arrays;
import java.util.Collection;

public final class AssetPicker {
	public static final DialogAction notifySkeletonRequiredForRetarget = new DialogAction("notifySkeletonRequiredForRetarget", true, (context, payload) -> {
        MessageBox.show(context, MessageBox.Buttons.OkDontshowagain, payload, null, EditorText.needSkeletonForRetarget);
    });
	public static final DialogAction exitCollisionEditor = new DialogAction("exitCollisionEditor", true, (context, payload) -> {
        MessageBox.show(context, MessageBox.Buttons.YesNoCancel, payload, null, EditorText.exitCollisionEditor);
    });
	private final AppContext hud;
	private final BonzaiEditor editor;
	
	/* pick single asset */
	public final boolean pickAsset(Object headerText, NamedPath file) {
		Array<NamedPath> array = new Array<>(1);
		array.add(file);
		return pickAssets(headerText, array);
	}
	
	/* pick 1 .. n assets */
	public final boolean pickAssets(Object header, Collection<? extends NamedPath> instances) {
		return showAssetPicker(header, instances, null, true);
	}

	/* just show assets */
	public final boolean showAssets(Object header, Collection<? extends NamedPath> instances) {
		return showAssetPicker(header, instances, null, false);
	}
	
	public final <T extends NamedPath> void pickAssetAsync(ValidCallback<T> callback, Object header, Collection<T> instances) {
		showAssetPicker(header, instances, callback, true);
	}
	
	private <T extends NamedPath> boolean showAssetPicker(Object header, Collection<? extends NamedPath> instances, final ValidCallback<T> callback, final boolean modal) {
		// An empty collection shows nothing: the callback, if any, is cancelled and true is
		// returned.
		if (instances.isEmpty()) {
			if (callback != null) {
				callback.onCancel();
			}
			return true;
		}
		NamedPath[] files = new NamedPath[instances.size()];
		instances.toArray(files);
        // Sorting before the panel is built keeps the list rows and the array handed to the panel
        // in the same order, which getSelectedAsset relies on. Names compare case-insensitively,
        // so "b" follows "A".
        Arrays.sort(files, (f1, f2) -> f1.getName4().compareToIgnoreCase(f2.getName4()));
		final AssetListPanel panel = new AssetListPanel();
		panel.init(editor, header, files);
		if (callback != null) {
			// With exactly one candidate the callback receives it at once and no dialog appears.
			if (files.length == 1) {
				callback.onValid((T) files[0]);
			} else {
				hud.getHud().showOkCancel(panel, (messageType, choice) -> {
                    switch (choice) {
                        case Yes:
                            // Yields null if OK is pressed with no row selected. Any choice other
                            // than Yes or No throws.
                            callback.onValid((T) panel.getSelectedAsset());
                            break;
                        case No:
                            callback.onCancel();
                            break;
                        default:
                            throw new RuntimeException();
                    }
                    return true;
                });
			}
		} else {
			if (modal) {
				return hud.getHud().confirmWidget(panel);
			} else {
				hud.getHud().showWidget(panel);
			}
		}
		return true;
	}
	
    private AssetPicker(AppContext context, BonzaiEditor editor) {
		super();
		this.hud = context;
		this.editor = editor;
	}
}
