/*
 * Each constant is one translatable GUI text, looked up by the constant's name as its key. A
 * translation can be stored on the constant at any time, and until then getText and toString
 * return the bare name. format runs the current text through String.format and falls back to the
 * unformatted text if formatting throws.
 */
package ixledex.viewer;

import app.Translatable;

/**
 * This Enum known all Text that's use in the GUI Elements
 *
 */
public enum UiText implements Translatable {
	
	models,
	
	guiWelcome,
	guiOpenTip,
	fontNotInit,
	guiVmMem,
	guiMem,
	guiGeometry,
	guiFps,
	
	textureHasAlphaQ,
	textureHasAlphaC1,
	textureHasAlphaC2,
	textureHasAlphaCancelQ,
	selectMeshQ,
	selectAMesh,
	continueQ,
	
	key,
	rename,
	refresh,
	lightDialog,
	amount,
	otherTexture,
	tileTip,
	materialEditor,
	materialPropx,
	meshProperties,
	meshPropertiesx,
	nameColumnTip,
	modelProperties,
	modelPropertiesx,
	faces,
	facesTip,
	vertices,
	joints,
	memory,
	displayProperties,
	assets,
	materials,
	textures,
	shaders,
	component,
	anglesInput, axisAngleInput,
	orientation, orientationTransform,
	
	resetPos, resetRot, resetInvAxis,
	resetSclRot, resetScl,
	setRotEA, setRotAA,
	setSclRotEA, setSclRotA,
	
	rotTypeQ, rotTypeAA, rotTypeEA, rotTypeMtx,
	shaderGenerator,
	mvTreeTip, clone, copy, cut,
	paste, failToRemovex,
	noDataInClipboard,
	mesh,
	newModelMesh,
	newModelMeshTitle,
	copyName,
	materialName, shaderName,
	cantRemovex,
	rootModelCantBeDeleted,
	memUsage, memUsageTip,
	reformatModel,
	reformatModelTip,
	preTransform,
	preTransformTip,
	rmUnused,
	rmUnusedTip,
	bestOp,
	bestOpTip,
	optimizer,
	bvBotC,
	bvC,
	bvO,
	rmTexNotLoaded,
	mergeMat,
	rmUnusedAnim,
	rmAnim,
	mvModelTo,
	lightEditor,
	frustumCull,
	frustumCullTip,
	texAlphaOn,
	texAlphaOnTip,
	texAlphaOff,
	texAlphaOffTip,
	texAutoAssign,
	toogleTexAlpha,
	gpuReload,
	vbo, vboTip,
	va, vaTip,
	directMode,
	showHideAnimCtrls,
	animate,
	plugin,
	shaderConf,
	bs,
	bc,
	bcap,
	clipping,
	showAxisTip,
	solidOlTbn,
	solidTbn,
	tbn,
	solidBvtol,
	solidBvw,
	solidBvt,
	bvtol,
	bvt,
	bvs,
	bvr,
	solidtol,
	solidt,
	solidol,
	surfacetol,
	surfacet,
	point,
	wired,
	solid,
	
	moveToModelCenter,
	displayMode,
	
	quickOpen,
	tools,
	display,
	stepByStep, atomicOperation,
	optionalOperation,
	
	destructive1AnimComp,
	destructive2AnimComp,
	destructive3AnimComp,
	
	modelInfo, modelEditor, textureEditor,
	meshEditor, useTreeTooltip, treeMode,
	modelTree,
	height,
	
	importTitle,
	openModelx, openAnim, frustumCulling,
	
	exportTitle, saveModel, modelAuthorInfo,
	site, email, author,
	
	translatedBy,
	translatedByEmail,
	translatedBySite,
	
	/**
	 * The lone semicolon ends the constant list so the fields and methods below can follow.
	 */
	;

	@Override
	public final String toString() {
		return getText();
	}
	
	/**
	 * Read by getText and written by setTranslation; volatile so a translation set on one thread
	 * is seen by readers on other threads.
	 */
	private volatile String translation_;
	
	@Override
	public final String getKey() {
		// The key is the constant name, so renaming a constant changes which translation it
		// receives.
		return name();
	}
	
	@Override
	public final void setTranslation(String translation) {
		translation_=translation;
	}
	
	@Override
	public final String getText() {
		// Null means no translation has been set yet, so guiWelcome.getText() then returns
		// "guiWelcome".
		if(translation_!=null)
			return translation_;
		
		return name();
	}
	
	@Override
	public final String format(Object...args) {
		String translation = getText();
		
		// Any formatting error, such as a %d in the translation given a String argument, is
		// printed and swallowed so the caller still gets displayable text.
		try {
			return String.format(translation, args);
			
		} catch(Exception exc) {
			exc.printStackTrace();
			
			return translation;
		}
	}
}
