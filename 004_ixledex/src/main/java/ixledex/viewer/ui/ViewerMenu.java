/*
 * Menu bar widget whose layout comes from the XML resource named in the WidgetXml annotation, with
 * one field per menu item, check box, radio button or slider in that layout. widgetAutoInit,
 * marked with BindAutoInit, first binds the BindToName fields to widgets with matching names, then
 * gives nearly every widget a Translatable text object taken from Strings or UiText, and finally
 * puts the 24 radio buttons into three separate groups: display mode, bounding-volume shape and
 * projection. The public getters hand the bound widgets to other code so it can read their state
 * or attach actions. Because the fields have no initializer, they and the getters only yield
 * widgets after binding has run.
 */
package ixledex.viewer.ui;

import app.Strings;

import ixledex.viewer.UiText;

import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.RadioButton;
import com.ixledex.ui.widget.RadioGroup;
import com.ixledex.ui.widget.Slider2;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

/**
 * The annotation gives the classpath resource describing the layout; every BindToName string below
 * has to equal a widget name in that resource.
 */
@WidgetXml("/ixledex/viewer/ui/viewer-menu.ui.xml")
public class ViewerMenu extends Menu {

	@BindAutoInit
	public final void widgetAutoInit() {
		// Binding this to names of type @BindToName.
		bindTo( this );

		// The top-level menu is given a null text object instead of a Translatable.
		menu.setTextObject( null);
		// Labels are set as Translatable objects, not plain strings, drawn from two sources:
		// Strings for shared terms such as file, open and save, and UiText for viewer-specific
		// ones.
		fileMenu.setTextObject( Strings.file );
		open.setTextObject( Strings.open );
		quickOpen.setTextObject( UiText.quickOpen );
		save.setTextObject( Strings.save );
		displayMenu.setTextObject( UiText.display );
		// The eighteen display-mode buttons get their labels here in the same order in which they
		// are grouped below.
		solid.setTextObject( UiText.solid );
		solidOl.setTextObject( UiText.solidol );
		solidT.setTextObject( UiText.solidt );
		solidTol.setTextObject( UiText.solidtol );
		surfaceT.setTextObject( UiText.surfacet );
		surfaceTol.setTextObject( UiText.surfacetol );
		wire.setTextObject( UiText.wired );
		point.setTextObject( UiText.point );
		bv.setTextObject( UiText.bvs );
		bvWire.setTextObject( UiText.bvr );
		bvT.setTextObject( UiText.bvt );
		bvTol.setTextObject( UiText.bvtol );
		solidBvWire.setTextObject( UiText.solidBvw );
		solidBvT.setTextObject( UiText.solidBvt );
		solidBvTol.setTextObject( UiText.solidBvtol );
		tbn.setTextObject( UiText.tbn );
		solidTbn.setTextObject( UiText.solidTbn );
		solidOlTbn.setTextObject( UiText.solidOlTbn );
		// Check boxes take their labels through the same setTextObject call as menus and radio
		// buttons.
		light.setTextObject( Strings.dynamicLight );
		twoSided.setTextObject( Strings.twoSided );
		cullBack.setTextObject( Strings.cullBack );
		cullFront.setTextObject( Strings.cullFront );
		clipping.setTextObject( UiText.clipping );
		zUp.setTextObject( Strings.zUp );
		showAxis.setTextObject( Strings.showAxis );
		showBv.setTextObject( Strings.showModelBV ); 
		bBox.setTextObject( Strings.bbox ); 
		bSphere.setTextObject( UiText.bs ); 
		bCylinder.setTextObject( UiText.bc ); 
		bCapsule.setTextObject( UiText.bcap); 
		renderMenu.setTextObject( Strings.render );
		gpuReload.setTextObject( UiText.gpuReload );
		shaderGen.setTextObject( UiText.shaderConf );
		animMenu.setTextObject( Strings.animation );
		animate.setTextObject( UiText.animate );
		pluginMenu.setTextObject( UiText.plugin );
		skeleton.setTextObject( Strings.renderSkeleton );
		jointAxis.setTextObject( Strings.renderJointAxis );
		jointNames.setTextObject( Strings.renderJointName );
		jointBv.setTextObject( Strings.renderJointBv );
		toolsMenu.setTextObject( UiText.tools );
		frustum.setTextObject( UiText.frustumCull );
		lightEditor.setTextObject( UiText.lightEditor );
		// The alpha label is the Menu alphaL; the Slider2 field alpha is not given a text object
		// in this method.
		alphaL.setTextObject( Strings.transparentAlpha );
		toogleAlpha.setTextObject( UiText.toogleTexAlpha );
		alphaOff.setTextObject( UiText.texAlphaOff );
		alphaOn.setTextObject( UiText.texAlphaOn );
		texAutoAssign.setTextObject( UiText.texAutoAssign );
		moveTo.setTextObject( UiText.mvModelTo );
		bvOrig.setTextObject( UiText.bvO );
		bvCenter.setTextObject( UiText.bvC );
		bvBotCenter.setTextObject( UiText.bvBotC );
		removeAnim.setTextObject( UiText.rmAnim );
		optiMenu.setTextObject( UiText.optimizer );
		bestOpti.setTextObject( UiText.bestOp );
		stepByStep.setTextObject( UiText.stepByStep );
		// The three opti items carry the labels for removing unused data, pre-transforming and
		// reformatting the model, in that order.
		opti1.setTextObject( UiText.rmUnused );
		opti2.setTextObject( UiText.preTransform );
		opti3.setTextObject( UiText.reformatModel );
		atomical.setTextObject( UiText.atomicOperation );
		rmTexNotLoaded.setTextObject( UiText.rmTexNotLoaded );
		rmUnusedMat.setTextObject( Strings.rmUnusedMat );
		mergeMat.setTextObject( UiText.mergeMat );
		optional.setTextObject( UiText.optionalOperation );
		destructiveAnimComp1.setTextObject( UiText.destructive1AnimComp );
		destructiveAnimComp2.setTextObject( UiText.destructive2AnimComp );
		destructiveAnimComp3.setTextObject( UiText.destructive3AnimComp );
		viewMenu.setTextObject( Strings.view );
		resetView.setTextObject( Strings.resetView );
		adjustView.setTextObject( Strings.adjustView );
		moveViewToCenter.setTextObject( UiText.moveToModelCenter );
		persp.setTextObject( Strings.perspective );
		ortho.setTextObject( Strings.orthographic );
		
		{
			// Display-mode group of 18 buttons, from solid through solidOlTbn; selecting one
			// clears whichever of the other seventeen was selected.
			RadioGroup g = new RadioGroup();
			g.add( solid );
			g.add( solidOl );
			g.add( solidT );
			g.add( solidTol );
			g.add( surfaceT );
			g.add( surfaceTol );
			g.add( wire );
			g.add( point );
			g.add( bv );
			g.add( bvWire );
			g.add( bvT );
			g.add( bvTol );
			g.add( solidBvWire );
			g.add( solidBvT );
			g.add( solidBvTol );
			g.add( tbn );
			g.add( solidTbn );
			g.add( solidOlTbn );
		}
		
		{
			// Bounding-volume shape group of four buttons; the showBv check box that switches the
			// volume display is not part of any group and toggles independently.
			RadioGroup g = new RadioGroup();
			g.add( bBox );
			g.add( bSphere);
			g.add( bCylinder);
			g.add( bCapsule);
		}
		
		{
			// Projection group: persp and ortho exclude each other.
			RadioGroup g = new RadioGroup();
			g.add( persp );
			g.add( ortho );

		}
	}

	/**
	 * Each getter returns its bound field directly, so the result is null if called before
	 * widgetAutoInit has bound the widgets.
	 */
	public Menu getOpen() {
		return open;
	}

	public Menu getQuickopen() {
		return quickOpen;
	}

	public Menu getSave() {
		return save;
	}

	public Menu getDisplaymenu() {
		return displayMenu;
	}

	/**
	 * Display-mode getters; all 18 return buttons from the first radio group, so a listener on one
	 * of them sees changes caused by selecting any other mode.
	 */
	public RadioButton getSolid() {
		return solid;
	}

	public RadioButton getSolidol() {
		return solidOl;
	}

	public RadioButton getSolidt() {
		return solidT;
	}

	public RadioButton getSolidtol() {
		return solidTol;
	}

	public RadioButton getSurfacet() {
		return surfaceT;
	}

	public RadioButton getSurfacetol() {
		return surfaceTol;
	}

	public RadioButton getWire() {
		return wire;
	}

	public RadioButton getPoint() {
		return point;
	}

	public RadioButton getBv() {
		return bv;
	}

	public RadioButton getBvwire() {
		return bvWire;
	}

	public RadioButton getBvt() {
		return bvT;
	}

	public RadioButton getBvtol() {
		return bvTol;
	}

	public RadioButton getSolidbvwire() {
		return solidBvWire;
	}

	public RadioButton getSolidbvt() {
		return solidBvT;
	}

	public RadioButton getSolidbvtol() {
		return solidBvTol;
	}

	public RadioButton getTbn() {
		return tbn;
	}

	public RadioButton getSolidtbn() {
		return solidTbn;
	}

	public RadioButton getSolidoltbn() {
		return solidOlTbn;
	}

	/**
	 * Check-box getters for rendering options; unlike the radio buttons, each of these toggles on
	 * its own.
	 */
	public CheckBox getLight() {
		return light;
	}

	public CheckBox getTwosided() {
		return twoSided;
	}

	public CheckBox getCullback() {
		return cullBack;
	}

	public CheckBox getCullfront() {
		return cullFront;
	}

	public CheckBox getClipping() {
		return clipping;
	}

	public CheckBox getShowaxis() {
		return showAxis;
	}

	public CheckBox getShowbv() {
		return showBv;
	}

	/**
	 * Bounding-shape getters; these four buttons belong to the second radio group.
	 */
	public RadioButton getBbox() {
		return bBox;
	}

	public RadioButton getBsphere() {
		return bSphere;
	}

	public RadioButton getBcylinder() {
		return bCylinder;
	}

	public RadioButton getBcapsule() {
		return bCapsule;
	}

	public Menu getRendermenu() {
		return renderMenu;
	}

	public Menu getGpureload() {
		return gpuReload;
	}

	public Menu getShadergen() {
		return shaderGen;
	}

	public Menu getAnimmenu() {
		return animMenu;
	}

	public CheckBox getAnimate() {
		return animate;
	}

	public Menu getPluginmenu() {
		return pluginMenu;
	}

	public CheckBox getSkeleton() {
		return skeleton;
	}

	public CheckBox getJointaxis() {
		return jointAxis;
	}

	public CheckBox getJointnames() {
		return jointNames;
	}

	public CheckBox getJointbv() {
		return jointBv;
	}

	public Menu getToolsmenu() {
		return toolsMenu;
	}

	public CheckBox getFrustum() {
		return frustum;
	}

	public Menu getLighteditor() {
		return lightEditor;
	}

	/**
	 * The only Slider2 in the menu, bound to the widget named viewermenu-alpha.
	 */
	public Slider2 getAlpha() {
		return alpha;
	}

	public Menu getOptimenu() {
		return optiMenu;
	}

	public Menu getViewmenu() {
		return viewMenu;
	}

	/**
	 * Projection getters; these two buttons form the third radio group.
	 */
	public RadioButton getPersp() {
		return persp;
	}

	public RadioButton getOrtho() {
		return ortho;
	}

	/**
	 * The top-level menu, the one whose text object is set to null during initialization.
	 */
	public Menu getMenu() {
		return menu;
	}

	public Menu getFilemenu() {
		return fileMenu;
	}

	public Menu getAlphaL() {
		return alphaL;
	}

	public Menu getTooglealpha() {
		return toogleAlpha;
	}

	public Menu getAlphaoff() {
		return alphaOff;
	}

	public Menu getAlphaon() {
		return alphaOn;
	}

	public Menu getTexautoassign() {
		return texAutoAssign;
	}

	public Menu getMoveto() {
		return moveTo;
	}

	public Menu getBvorig() {
		return bvOrig;
	}

	public Menu getBvcenter() {
		return bvCenter;
	}

	public Menu getBvbotcenter() {
		return bvBotCenter;
	}

	public Menu getRemoveanim() {
		return removeAnim;
	}

	public Menu getBestopti() {
		return bestOpti;
	}

	public Menu getStepbystep() {
		return stepByStep;
	}

	/**
	 * opti1 to opti3 are the step-by-step optimizer items labelled in widgetAutoInit with the
	 * remove-unused, pre-transform and reformat texts.
	 */
	public Menu getOpti1() {
		return opti1;
	}

	public Menu getOpti2() {
		return opti2;
	}

	public Menu getOpti3() {
		return opti3;
	}

	public Menu getAtomical() {
		return atomical;
	}

	public Menu getRmtexnotloaded() {
		return rmTexNotLoaded;
	}

	public Menu getRmunusedmat() {
		return rmUnusedMat;
	}

	public Menu getMergemat() {
		return mergeMat;
	}

	public Menu getOptional() {
		return optional;
	}

	public Menu getDestructiveanimcomp1() {
		return destructiveAnimComp1;
	}

	public Menu getDestructiveanimcomp2() {
		return destructiveAnimComp2;
	}

	public Menu getDestructiveanimcomp3() {
		return destructiveAnimComp3;
	}

	/**
	 * zUp is a check box even though its getter sits among Menu getters.
	 */
	public CheckBox getZup() {
		return zUp;
	}

	public Menu getResetview() {
		return resetView;
	}

	public Menu getAdjustview() {
		return adjustView;
	}

	public Menu getMoveviewtocenter() {
		return moveViewToCenter;
	}

	/**
	 * Binding goes by the annotation string, not the field name, so a field can be renamed while
	 * its string must keep matching the widget name in the layout resource exactly as written.
	 */
	@BindToName("viewermenu-open")
	private Menu open;
	@BindToName("viewermenu-quickopen")
	private Menu quickOpen;
	@BindToName("viewermenu-save")
	private Menu save;
	@BindToName("viewermenu-displaymenu")
	private Menu displayMenu;
	/**
	 * The display-mode buttons follow; all of them are RadioButton fields so they can be grouped
	 * in widgetAutoInit.
	 */
	@BindToName("viewermenu-solid")
	private RadioButton solid;
	@BindToName("viewermenu-solidol")
	private RadioButton solidOl;
	@BindToName("viewermenu-solidt")
	private RadioButton solidT;
	@BindToName("viewermenu-solidtol")
	private RadioButton solidTol;
	@BindToName("viewermenu-surfacet")
	private RadioButton surfaceT;
	@BindToName("viewermenu-surfacetol")
	private RadioButton surfaceTol;
	@BindToName("viewermenu-wire")
	private RadioButton wire;
	@BindToName("viewermenu-point")
	private RadioButton point;
	@BindToName("viewermenu-bv")
	private RadioButton bv;
	@BindToName("viewermenu-bvwire")
	private RadioButton bvWire;
	@BindToName("viewermenu-bvt")
	private RadioButton bvT;
	@BindToName("viewermenu-bvtol")
	private RadioButton bvTol;
	@BindToName("viewermenu-solidbvwire")
	private RadioButton solidBvWire;
	@BindToName("viewermenu-solidbvt")
	private RadioButton solidBvT;
	@BindToName("viewermenu-solidbvtol")
	private RadioButton solidBvTol;
	@BindToName("viewermenu-tbn")
	private RadioButton tbn;
	@BindToName("viewermenu-solidtbn")
	private RadioButton solidTbn;
	@BindToName("viewermenu-solidoltbn")
	private RadioButton solidOlTbn;
	/**
	 * Check boxes for lighting, face culling, clipping, axis and bounding-volume display.
	 */
	@BindToName("viewermenu-light")
	private CheckBox light;
	@BindToName("viewermenu-twosided")
	private CheckBox twoSided;
	@BindToName("viewermenu-cullback")
	private CheckBox cullBack;
	@BindToName("viewermenu-cullfront")
	private CheckBox cullFront;
	@BindToName("viewermenu-clipping")
	private CheckBox clipping;
	@BindToName("viewermenu-showaxis")
	private CheckBox showAxis;
	@BindToName("viewermenu-showbv")
	private CheckBox showBv;
	/**
	 * The four bounding-shape buttons placed in the second radio group.
	 */
	@BindToName("viewermenu-bbox")
	private RadioButton bBox;
	@BindToName("viewermenu-bsphere")
	private RadioButton bSphere;
	@BindToName("viewermenu-bcylinder")
	private RadioButton bCylinder;
	@BindToName("viewermenu-bcapsule")
	private RadioButton bCapsule;
	@BindToName("viewermenu-rendermenu")
	private Menu renderMenu;
	@BindToName("viewermenu-gpureload")
	private Menu gpuReload;
	@BindToName("viewermenu-shadergen")
	private Menu shaderGen;
	@BindToName("viewermenu-animmenu")
	private Menu animMenu;
	@BindToName("viewermenu-animate")
	private CheckBox animate;
	@BindToName("viewermenu-pluginmenu")
	private Menu pluginMenu;
	@BindToName("viewermenu-skeleton")
	private CheckBox skeleton;
	@BindToName("viewermenu-jointaxis")
	private CheckBox jointAxis;
	@BindToName("viewermenu-jointnames")
	private CheckBox jointNames;
	@BindToName("viewermenu-jointbv")
	private CheckBox jointBv;
	@BindToName("viewermenu-toolsmenu")
	private Menu toolsMenu;
	@BindToName("viewermenu-frustum")
	private CheckBox frustum;
	@BindToName("viewermenu-lighteditor")
	private Menu lightEditor;
	/**
	 * Typed as Slider2, unlike the Menu and CheckBox fields around it.
	 */
	@BindToName("viewermenu-alpha")
	private Slider2 alpha;
	@BindToName("viewermenu-optimenu")
	private Menu optiMenu;
	@BindToName("viewermenu-viewmenu")
	private Menu viewMenu;
	/**
	 * The widget name here is viewermenu-pers, so the layout resource must use that exact string
	 * for persp to be bound.
	 */
	@BindToName("viewermenu-pers")
	private RadioButton persp;
	@BindToName("viewermenu-ortho")
	private RadioButton ortho;
	@BindToName("viewermenu-menu")
	private Menu menu;
	@BindToName("viewermenu-filemenu")
	private Menu fileMenu;
	/**
	 * This name mixes case, viewermenu-alphaL, and must appear in the layout in the same form.
	 */
	@BindToName("viewermenu-alphaL")
	private Menu alphaL;
	@BindToName("viewermenu-tooglealpha")
	private Menu toogleAlpha;
	@BindToName("viewermenu-alphaoff")
	private Menu alphaOff;
	@BindToName("viewermenu-alphaon")
	private Menu alphaOn;
	@BindToName("viewermenu-texautoassign")
	private Menu texAutoAssign;
	@BindToName("viewermenu-moveto")
	private Menu moveTo;
	@BindToName("viewermenu-bvorig")
	private Menu bvOrig;
	@BindToName("viewermenu-bvcenter")
	private Menu bvCenter;
	@BindToName("viewermenu-bvbotcenter")
	private Menu bvBotCenter;
	@BindToName("viewermenu-removeanim")
	private Menu removeAnim;
	@BindToName("viewermenu-bestopti")
	private Menu bestOpti;
	@BindToName("viewermenu-stepbystep")
	private Menu stepByStep;
	/**
	 * The opti1 to opti3 names bind the three individual optimizer steps.
	 */
	@BindToName("viewermenu-opti1")
	private Menu opti1;
	@BindToName("viewermenu-opti2")
	private Menu opti2;
	@BindToName("viewermenu-opti3")
	private Menu opti3;
	@BindToName("viewermenu-atomical")
	private Menu atomical;
	@BindToName("viewermenu-rmtexnotloaded")
	private Menu rmTexNotLoaded;
	@BindToName("viewermenu-rmunusedmat")
	private Menu rmUnusedMat;
	@BindToName("viewermenu-mergemat")
	private Menu mergeMat;
	@BindToName("viewermenu-optional")
	private Menu optional;
	@BindToName("viewermenu-destructiveanimcomp1")
	private Menu destructiveAnimComp1;
	@BindToName("viewermenu-destructiveanimcomp2")
	private Menu destructiveAnimComp2;
	@BindToName("viewermenu-destructiveanimcomp3")
	private Menu destructiveAnimComp3;
	/**
	 * Bound as a CheckBox even though the fields around it are Menu items.
	 */
	@BindToName("viewermenu-zup")
	private CheckBox zUp;
	@BindToName("viewermenu-resetview")
	private Menu resetView;
	@BindToName("viewermenu-adjustview")
	private Menu adjustView;
	@BindToName("viewermenu-moveviewtocenter")
	private Menu moveViewToCenter;
}
