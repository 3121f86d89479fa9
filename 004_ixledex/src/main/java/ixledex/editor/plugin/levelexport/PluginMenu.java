/*
 * Menu entry that registers itself as its own action listener and, when activated, asks the export
 * plugin to show its dialog.
 */
package ixledex.editor.plugin.levelexport;

import ixledex.editor.EditorText;

import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.ActionListener;
import com.ixledex.ui.widget.Menu;

class PluginMenu extends Menu implements ActionListener {

    private final LevelExportPlugin exporter;

    public PluginMenu(LevelExportPlugin exporter) {

        this.exporter = exporter;

        this.addActionListener(this);

        this.setTextObject(EditorText.exportLevel);
    }

    @Override
    public void actionPerformed(ActionEvent object) {
        this.exporter.showDialog();
    }
}
