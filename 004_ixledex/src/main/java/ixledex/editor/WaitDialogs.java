/*
 * Runs editor tasks behind wait dialogs, each helper giving its dialog a title and text from
 * EditorText. The save and delete helpers subclass WaitDialogDiscard with a title, a text for the
 * cancellable case and a text for the non-cancellable case, and pass their CancelPolicy to it. The
 * remaining helpers call WaitDialog.run or subclass WaitDialog, and the Supplier variants return
 * what the dialog's run gives back.
 */
package ixledex.editor;

import app.AppContext;
import app.CancelPolicy;
import app.Commit;

import ixledex.tool.plugin.ui.loading.dialog.WaitDialog;
import ixledex.tool.plugin.ui.loading.dialog.WaitDialogDiscard;

import java.util.function.Supplier;

public final class WaitDialogs
{

//############################################################################//

  static void runSave(AppContext x, CancelPolicy r, Runnable task)
  {
    // All three WaitDialogDiscard helpers share waitForOperationComplete as the cancellable text
    // and differ only in title and non-cancellable text.
    new WaitDialogDiscard(x, r)
    {
      @Override
      protected Object getTitle()
      {
        return(EditorText.waitSaveTitle);
      }

      @Override
      protected Object getTextCancellable()
      {
        return(EditorText.waitForOperationComplete);
      }

      @Override
      protected Object getTextNotCancellable()
      {
        return(EditorText.waitSave);
      }
    }.run(task);
  }

//############################################################################//

  static void runHistoryDelete
  (AppContext x, CancelPolicy r, Runnable task)
  {
    new WaitDialogDiscard(x, r)
    {
      @Override
      protected Object getTitle()
      {
        return(EditorText.waitHistoryDeleteTitle);
      }

      @Override
      protected Object getTextCancellable()
      {
        return(EditorText.waitForOperationComplete);
      }

      @Override
      protected Object getTextNotCancellable()
      {
        return(EditorText.waitHistoryDelete);
      }
    }.run(task);
  }

//############################################################################//

  static void runSnapshotsDelete
  (AppContext x, CancelPolicy r, Runnable task)
  {
    new WaitDialogDiscard(x, r)
    {
      @Override
      protected Object getTitle()
      {
        return(EditorText.waitSnapshotsDeleteTitle);
      }

      @Override
      protected Object getTextCancellable()
      {
        return(EditorText.waitForOperationComplete);
      }

      @Override
      protected Object getTextNotCancellable()
      {
        return(EditorText.waitSnapshotsDelete);
      }
    }.run(task);
  }

//############################################################################//

  static void runExit(AppContext editor,Runnable task)
  {
    // Takes no cancel policy; the dialog gets a fixed title and text.
    WaitDialog.run(editor, EditorText.waitExitTitle,
    EditorText.waitExit, task);
  }

//############################################################################//

  private static boolean runConvert(AppContext x, Supplier<Boolean> task)
  {
    // Returns the boolean that WaitDialog.run gives back for the supplier.
    return
    (
      WaitDialog.run(x, EditorText.waitConvertTitle,
      EditorText.waitConvert, task)
    );
  }

//############################################################################//

  static boolean runRepoOpen(AppContext x, Supplier<Boolean> task)
  {
    return
    (
      WaitDialog.run(x, EditorText.waitRepoOpenTitle,
      EditorText.waitRepoOpen, task)
    );
  }

//############################################################################//

  private static void runRepoBuild(AppContext editor, Runnable task)
  {
    WaitDialog.run(editor, EditorText.waitRepoBuildTitle,
    EditorText.waitRepoBuild, task);
  }

//############################################################################//

  public static Commit runRepoLoading
  (AppContext x, Commit commit, Supplier<Commit> runnable)
  {
    // The anonymous dialog captures commit so its text is formatted with the commit being loaded;
    // the returned Commit comes from run with the supplier.
    return(new WaitDialog(x)
    {
      @Override
      protected Object getTitle()
      {
        return(EditorText.repoLoadingTitle);
      }

      @Override
      protected Object getText()
      {
        return(EditorText.repoLoadingText.format(commit));
      }
    }.run(runnable));
  }

//############################################################################//

}
