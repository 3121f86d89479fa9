/*
 * Ties one supplementary model-reader option to a single check box in the import dialog. Each
 * instance holds one ReaderOption constant, and every method switches on it to reach the matching
 * getter or setter of an Options object or the matching label string. setOptions binds the Options
 * object and loads its value into the box; after that, each toggle of the box writes straight into
 * that same object. updateLabel sets the box text from Strings, and applyTo copies the bound value
 * onto another Options object.
 */
package ixledex.tool.ui.importer;

import app.Strings;

import com.ixledex.model.reader.Options;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.Label;

/** Class to group together a bunch of suplementary meshreader options in the
    import dialog
    
 */
final class ReaderOptionCheckBox {
  
  //<editor-fold defaultstate="collapsed" desc="Reader options handling">
  /** Supplementary options for model readers */
  enum ReaderOption {
    reader3dsSwapPos,
    readerMd3SwapPos,
    readerFbxExtractTexture,
    readerFbxHighAccuracyDoubleConversion,
    readerFbxNormals,
    readerFbxFixSkin,
    readerObjMergeMesh,
    readerObjMultipleSmoothGroup,
    readerObjNormals,
    readerDaeNormals,
    readerDaeNormalsFix,
    ignoreBlackMaterialFix
  };
  
  private final CheckBox checkBox;
  /**
   * Bound by setOptions and left null until then; the change listener, getValue and applyTo all
   * dereference it, so setOptions must come before any of them runs.
   */
  private Options options;
  private final ReaderOption option;
  
  ReaderOptionCheckBox(ReaderOption option)  {
    this.option=option;
    // The label starts empty and gets its text only when updateLabel is called.
    checkBox=new CheckBox(new Label());
    // Writes the box state straight into the bound Options on every change, so the Options object
    // follows the box with no separate commit step.
    checkBox.addChangeListener(e->{
      boolean value=checkBox.isSelected();
      switch(option) {
        case reader3dsSwapPos:
          options.setReader3dsSwapPosition(value);
          break;
        case readerFbxExtractTexture:
          options.setReaderFbxExtractTexture(value);
          break;
        case readerFbxHighAccuracyDoubleConversion:
          options.setReaderFbxHighAccuracyDoubleConversion(value);
          break;
        case readerFbxNormals:
          options.setReaderFbxNormals(value);
          break;
        case readerFbxFixSkin:
          options.setReaderFbxFixSkeleton(value);
          break;
        case readerMd3SwapPos:
          options.setReaderMd3SwapPosition(value);
          break;
        case readerObjMergeMesh:
          options.setReaderObjMergeSubmeshes(value);
          break;
        case readerObjMultipleSmoothGroup:
          options.setReaderObjMultipleSmoothGroups(value);
          break;
        case readerObjNormals:
          options.setReaderObjNormals(value);
          break;
        case readerDaeNormals:
          options.setReaderDaeNormals(value);
          break;
        case readerDaeNormalsFix:
          options.setReaderDaeFixBadsidedNormals(value);
          break;
        case ignoreBlackMaterialFix:
          options.setIgnoreBlackMaterialFix(value);
          break;
        default:
          throw new RuntimeException();
      }
    });
  }
  
  public final CheckBox getCheckBox() {
    return checkBox;
  }
  
  /**
   * Rebinds to a new Options object and pulls its stored value into the box. If setSelected fires
   * change listeners, the listener writes the same value back into these options, which leaves
   * them unchanged.
   */
  public final void setOptions(Options options) {
    this.options=options;
    checkBox.setSelected(getValue());
  }
  
  /**
   * Several options share one template, filled with a format name: reader3dsSwapPos gives
   * swapPosx.format("3DS") and readerMd3SwapPos gives swapPosx.format("md3"), while the FBX, OBJ
   * and DAE normal options use xReadNormals with "FBX", "OBJ" or "DAE". Calling it again after a
   * language change refreshes the text.
   */
  public final void updateLabel() {
    String text;
    switch(option) {
      case reader3dsSwapPos:
        text=Strings.swapPosx.format("3DS");
        break;
      case readerFbxExtractTexture:
        text=Strings.fbxExtractTexture.getText();
        break;
      case readerFbxHighAccuracyDoubleConversion:
        text=Strings.fbxHighAccuracyDoubleConversion.getText();
        break;
      case readerFbxNormals:
        text=Strings.xReadNormals.format("FBX");
        break;
      case readerFbxFixSkin:
        text=Strings.fbxFixSkin.getText();
        break;
      case readerMd3SwapPos:
        text=Strings.swapPosx.format("md3");
        break;
      case readerObjMergeMesh:
        text=Strings.objMergeMesh.getText();
        break;
      case readerObjMultipleSmoothGroup:
        text=Strings.objMultipleSmoothGroup.getText();
        break;
      case readerObjNormals:
        text=Strings.xReadNormals.format("OBJ");
        break;
      case readerDaeNormals:
        text=Strings.xReadNormals.format("DAE");
        break;
      case readerDaeNormalsFix:
        text=Strings.daeFixBadsideNormals.getText();
        break;
      case ignoreBlackMaterialFix:
        text=Strings.ignoreBlackMaterialFix.getText();
        break;
      default:
        throw new RuntimeException();
    }
    checkBox.setText(text);
  }
  
  /**
   * Reads from the Options bound by setOptions, not from the check box; the two agree because the
   * listener writes every change through.
   */
  private boolean getValue() {
    switch(option) {
      case reader3dsSwapPos:
        return options.isReader3dsSwapPosition();
      case readerFbxExtractTexture:
        return options.isReaderFbxExtractTexture();
      case readerFbxHighAccuracyDoubleConversion:
        return options.isReaderFbxHighAccuracyDoubleConversion();
      case readerFbxNormals:
        return options.isReaderFbxNormals();
      case readerFbxFixSkin:
        return options.isReaderFbxFixSkeleton();
      case readerMd3SwapPos:
        return options.isReaderMd3SwapPosition();
      case readerObjMergeMesh:
        return options.isReaderObjMergeSubmeshes();
      case readerObjMultipleSmoothGroup:
        return options.isReaderObjMultipleSmoothGroups();
      case readerObjNormals:
        return options.isReaderObjNormals();
      case readerDaeNormals:
        return options.isReaderDaeNormals();
      case readerDaeNormalsFix:
        return options.isReaderDaeFixBadsidedNormals();
      case ignoreBlackMaterialFix:
        return options.isIgnoreBlackMaterialFix();
      default:
        throw new RuntimeException();
    }
  }
  
  private void setValue(boolean value) {
    switch(option) {
      case reader3dsSwapPos:
        options.setReader3dsSwapPosition(value);
        break;
      case readerFbxExtractTexture:
        options.setReaderFbxExtractTexture(value);
        break;
      case readerFbxHighAccuracyDoubleConversion:
        options.setReaderFbxHighAccuracyDoubleConversion(value);
        break;
      case readerFbxNormals:
        options.setReaderFbxNormals(value);
        break;
      case readerFbxFixSkin:
        options.setReaderFbxFixSkeleton(value);
        break;
      case readerMd3SwapPos:
        options.setReaderMd3SwapPosition(value);
        break;
      case readerObjMergeMesh:
        options.setReaderObjMergeSubmeshes(value);
        break;
      case readerObjMultipleSmoothGroup:
        options.setReaderObjMultipleSmoothGroups(value);
        break;
      case readerObjNormals:
        options.setReaderObjNormals(value);
        break;
      case readerDaeNormals:
        options.setReaderDaeNormals(value);
        break;
      case readerDaeNormalsFix:
        options.setReaderDaeFixBadsidedNormals(value);
        break;
      case ignoreBlackMaterialFix:
        options.setIgnoreBlackMaterialFix(value);
        break;
      default:
        throw new RuntimeException();
    }
  }
  
  /**
   * Copies this option from the bound Options, read through getValue, onto the given target; the
   * target's own value is only written, never read.
   */
  public final void applyTo(Options options) {
    switch(option) {
      case reader3dsSwapPos:
        options.setReader3dsSwapPosition(getValue());
        break;
      case readerFbxExtractTexture:
        options.setReaderFbxExtractTexture(getValue());
        break;
      case readerFbxHighAccuracyDoubleConversion:
        options.setReaderFbxHighAccuracyDoubleConversion(getValue());
        break;
      case readerFbxNormals:
        options.setReaderFbxNormals(getValue());
        break;
      case readerFbxFixSkin:
        options.setReaderFbxFixSkeleton(getValue());
        break;
      case readerMd3SwapPos:
        options.setReaderMd3SwapPosition(getValue());
        break;
      case readerObjMergeMesh:
        options.setReaderObjMergeSubmeshes(getValue());
        break;
      case readerObjMultipleSmoothGroup:
        options.setReaderObjMultipleSmoothGroups(getValue());
        break;
      case readerObjNormals:
        options.setReaderObjNormals(getValue());
        break;
      case readerDaeNormals:
        options.setReaderDaeNormals(getValue());
        break;
      case readerDaeNormalsFix:
        options.setReaderDaeFixBadsidedNormals(getValue());
        break;
      case ignoreBlackMaterialFix:
        options.setIgnoreBlackMaterialFix(getValue());
        break;
      default:
        throw new RuntimeException();
    }
  }
  //</editor-fold>
}
