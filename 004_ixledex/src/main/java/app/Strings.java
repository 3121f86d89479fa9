package app;

/**
 * Each constant's name is its bundle key; constant names therefore must not be renamed without
 * updating the properties files. The trailing underscore in names like new_, default_ and import_
 * avoids Java keywords and is part of the key.
 */
public enum Strings implements Translatable {
    /**
     * The file.
     */
    file,
    /**
     * The help.
     */
    help,
    /**
     * The about.
     */
    about,
    /**
     * The save.
     */
    save,
    /**
     * The exit.
     */
    exit,
    /**
     * The return.
     */
    returnTo,
    /**
     * The menu.
     */
    menu,
    /**
     * The new.
     */
    new_,
    /**
     * The delete.
     */
    delete,
    /**
     * The Delete selected items.
     */
    deleteSelectedItemsQ,
    /**
     * The quit.
     */
    quit,
    /**
     * The ok.
     */
    ok,
    /**
     * The yes.
     */
    yes,
    /**
     * The no.
     */
    no,
    /**
     * The cancel.
     */
    cancel, removeConfirmX, removeConfirmControlPoint, alwaysNo, alwaysYes,
    /**
     * The do not show again.
     */
    dontShowAgain,
    /**
     * The message.
     */
    message,
    /**
     * The confirmation.
     */
    confirmation, actionAborded, actionNotSupported, closeWithoutSave, quitWithoutSave, askForTrad, editTrad, contactSupport, aboutSign, lang, default_, apply, revert,
    /**
     * The view.
     */
    view, resetView, adjustView, camera, manipulatorCamera, freeCamera, resetCamera, centerView, perspective, orthographic, cameraBoxTip, mipmap, anisotropic, magFilter, minFilter, wrapS, wrapT,
    /**
     * The compression.
     */
    compression, textureCompression, textureCompressionEs, textureUncompression, normalUncompress, lzmaCompression, swizzling, alphaTest, alphaTestThreshold, filterForMipmap, channelBits, channelBitsHelp, textureParameter,
    /**
     * The find.
     */
    find, txtNotFount, failInitGl,
    /**
     * The type.
     */
    type,
    /**
     * The value.
     */
    value, light_x, id, enabled, lightIndex, ambient, ambientGlobal, diffuse, specular, position, direction, spotCutOff,
    /**
     * The spot direction.
     */
    spotDirection, spotExponent, attenuation, attenuationSpot, spot, positional, directional, unknown, lock, clicOpenEditor, clear, log, copyClipboard,
    /**
     * The alpha.
     */
    alpha,
    /**
     * The transparent alpha.
     */
    transparentAlpha,
    /**
     * The size.
     */
    size,
    /**
     * The target.
     */
    target,
    /**
     * The format.
     */
    format, name, preview, showAlpha, fit, fitWithRatio, realSize, render, loading, renderSkeleton, renderJointAxis, renderJointName, renderJointBv,
    /**
     * The anim controls.
     */
    animControls, frame, reset, pathNotFoundIn, open, hide, browse, browseFS, drives, folder, folderNotExistsCreate, folderNotEmptyDoClear, newFolder, askNewFolderName, newFile, askNewFileName, askRenameFileName, saveFileName, eraseFile, failToCreateX, failToClearX, emptyDir, noMatch, wrongExt,
    /**
     * The open animi.
     */
    openAnimi,
    /**
     * The open animx.
     */
    openAnimx,
    /**
     * The open image.
     */
    openImage,
    /**
     * The open texture.
     */
    openTexture,
    /**
     * The jmf import info.
     */
    jmfImportInfo,
    /**
     * The jma import info.
     */
    jmaImportInfo,
    /**
     * The supported models.
     */
    supportedModels,
    /**
     * The supported anim graphs.
     */
    supportedAnimGraphs,
    /**
     * The supported material graphs.
     */
    supportedMaterialGraphs,
    /**
     * The open model.
     */
    openModel,
    /**
     * The opt model id.
     */
    optModelId,
    /**
     * The animation.
     */
    animation,
    /**
     * The animation split.
     */
    animationSplit,
    /**
     * The split info from.
     */
    splitInfoFrom,
    /**
     * The split info format.
     */
    splitInfoFormat,
    /**
     * The animated.
     */
    animated,
    /**
     * The decrypt key.
     */
    decryptKey,
    /**
     * The decrypt key tip.
     */
    decryptKeyTip,
    /**
     * The character.
     */
    character,
    /**
     * The skin.
     */
    skin,
    /**
     * The quality.
     */
    quality,
    /**
     * The model.
     */
    model,
    /**
     * The options.
     */
    options,
    /**
     * The options tip.
     */
    optionsTip,
    /**
     * The standard.
     */
    standard,
    /**
     * The advanced.
     */
    advanced,
    /**
     * The tex param.
     */
    texParam,
    /**
     * The engine params.
     */
    engineParams,
    /**
     * The open weaponx.
     */
    openWeaponx,
    /**
     * The load character.
     */
    loadCharacter,
    /**
     * The max num lights.
     */
    maxNumLights,
    /**
     * The lighting.
     */
    lighting,
    /**
     * The lighting algo.
     */
    lightingAlgo,
    /**
     * The lighting smooth angle.
     */
    lightingSmoothAngle,
    /**
     * The use texture a.
     */
    useTextureA,
    /**
     * The use texture a tip.
     */
    useTextureATip,
    /**
     * The force a test.
     */
    forceATest,
    /**
     * The force a test tip.
     */
    forceATestTip,
    /**
     * The gen skin box.
     */
    genSkinBox,
    /**
     * The gen skin sphere.
     */
    genSkinSphere,
    /**
     * The space partioning.
     */
    spacePartioning,
    /**
     * The mode.
     */
    mode,
    /**
     * The max subdivision.
     */
    maxSubdivision,
    /**
     * The max subdivision tip.
     */
    maxSubdivisionTip,
    /**
     * The max faces.
     */
    maxFaces,
    /**
     * The max faces tip.
     */
    maxFacesTip,
    /**
     * The min volume.
     */
    minVolume,
    /**
     * The min volume tip.
     */
    minVolumeTip,
    /**
     * The optimization.
     */
    optimization,
    /**
     * The optimize.
     */
    optimize,
    /**
     * The optimize for octree tip.
     */
    optimizeForOctreeTip,
    /**
     * The use alpha coverage.
     */
    useAlphaCoverage,
    /**
     * The reindex faces.
     */
    reindexFaces,
    /**
     * The rm degenerated triangle.
     */
    rmDegeneratedTriangle,
    /**
     * The format options.
     */
    formatOptions,
    /**
     * The swap posx.
     */
    swapPosx,
    /**
     * The fbx extract texture.
     */
    fbxExtractTexture,
    /**
     * The fbx high accuracy double conversion.
     */
    fbxHighAccuracyDoubleConversion,
    /**
     * The fbx fix skin.
     */
    fbxFixSkin,
    /**
     * The obj merge mesh.
     */
    objMergeMesh,
    /**
     * The obj multiple smooth group.
     */
    objMultipleSmoothGroup,
    /**
     * The x read normals.
     */
    xReadNormals,
    /**
     * The dae fix badside normals.
     */
    daeFixBadsideNormals,
    /**
     * The ignore black material fix.
     */
    ignoreBlackMaterialFix,
    /**
     * The write normals.
     */
    writeNormals,
    /**
     * The swap pos writex.
     */
    swapPosWritex,
    /**
     * The heightmap height.
     */
    heightmapHeight,
    /**
     * The heightmap grid w.
     */
    heightmapGridW,
    /**
     * The heightmap grid d.
     */
    heightmapGridD,
    /**
     * The heightmap max faces.
     */
    heightmapMaxFaces,
    /**
     * The animation split txt.
     */
    animationSplitTxt,
    /**
     * The visibility.
     */
    visibility,
    /**
     * The bvgen.
     */
    bvgen,
    /**
     * The no model selected.
     */
    noModelSelected,
    /**
     * The select model.
     */
    selectModel,
    /**
     * The select modelx.
     */
    selectModelx,
    /**
     * The optimize tip.
     */
    optimizeTip,
    /**
     * The optimize tex.
     */
    optimizeTex,
    /**
     * The optimize tex tip.
     */
    optimizeTexTip,
    /**
     * The encrypt key.
     */
    encryptKey,
    /**
     * The encrypt key tip.
     */
    encryptKeyTip,
    /**
     * The compress file.
     */
    compressFile,
    /**
     * The anim compression.
     */
    animCompression,
    /**
     * The compression none.
     */
    compressionNone,
    /**
     * The compression light.
     */
    compressionLight,
    /**
     * The compression medium.
     */
    compressionMedium,
    /**
     * The compression heavy.
     */
    compressionHeavy,
    /**
     * The rm unused mat.
     */
    rmUnusedMat,
    /**
     * The rm unused shader attrib.
     */
    rmUnusedShaderAttrib,
    /**
     * The rm hidden.
     */
    rmHidden,
    /**
     * The rm shader map.
     */
    rmShaderMap,
    /**
     * The rm unloaded map.
     */
    rmUnloadedMap,
    /**
     * The texture ext.
     */
    textureExt,
    /**
     * The texture ext tip.
     */
    textureExtTip,
    /**
     * The texture max size.
     */
    textureMaxSize,
    /**
     * The texture max size tip.
     */
    textureMaxSizeTip,
    /**
     * The filter maps.
     */
    filterMaps,
    /**
     * The filter maps tip.
     */
    filterMapsTip,
    /**
     * The default compression.
     */
    defaultCompression,
    /**
     * The default compression tip.
     */
    defaultCompressionTip,
    /**
     * The opengl es compression.
     */
    openglEsCompression,
    /**
     * The size pow two.
     */
    sizePowTwo,
    /**
     * The rm unused alpha.
     */
    rmUnusedAlpha,
    /**
     * The merge diffuse alpha.
     */
    mergeDiffuseAlpha,
    /**
     * The tex rename.
     */
    texRename,
    /**
     * The separate animation.
     */
    separateAnimation,
    /**
     * The export ok.
     */
    exportOk,
    /**
     * The export fail.
     */
    exportFail, saveModelx, saveXmlx, export, import_, waitExport, chooseEncryptFile, jmfExportInfo, jmaExportInfo, objExportInfo, ds3ExportInfo,
    /**
     * The light rel to model.
     */
    lightRelToModel,
    /**
     * The show lights.
     */
    showLights,
    /**
     * The info.
     */
    info,
    /**
     * The lod.
     */
    lod,
    /**
     * The lod bias.
     */
    lodBias,
    /**
     * The lodi.
     */
    lodi,
    /**
     * The lod base.
     */
    lodBase,
    /**
     * The lod auto.
     */
    lodAuto,
    /**
     * The lod distance.
     */
    lodDistance,
    /**
     * The lod fade distance.
     */
    lodFadeDistance,
    /**
     * The meshes.
     */
    meshes,
    /**
     * The skeleton.
     */
    skeleton,
    /**
     * The animations.
     */
    animations,
    /**
     * The transform.
     */
    transform,
    /**
     * The volume.
     */
    volume,
    /**
     * The link to model childs.
     */
    linkToModelChilds,
    /**
     * The root meshes.
     */
    rootMeshes,
    /**
     * The render mode.
     */
    renderMode,
    /**
     * The z up.
     */
    zUp,
    /**
     * The show axis.
     */
    showAxis,
    /**
     * The show model bv.
     */
    showModelBV,
    /**
     * The dynamic light.
     */
    dynamicLight,
    /**
     * The propagate to childs.
     */
    propagateToChilds, cullFront, cullBack, twoSided,
    /**
     * The start.
     */
    start,
    /**
     * The end.
     */
    end,
    /**
     * The start end.
     */
    startEnd,
    /**
     * The loop.
     */
    loop,
    /**
     * The loop duration.
     */
    loopDuration,
    /**
     * The loop and duration.
     */
    loopAndDuration,
    /**
     * The loop pause.
     */
    loopPause,
    /**
     * The speed.
     */
    speed,
    /**
     * The mass.
     */
    mass,
    /**
     * The motion.
     */
    motion,
    /**
     * The motion retarget.
     */
    motionRetarget,
    /**
     * The skin motion.
     */
    skinMotion,
    /**
     * The targets motion.
     */
    targetsMotion,
    /**
     * The joint.
     */
    joint, parent, vertexData,
    /**
     * The link to joint.
     */
    linkToJoint,
    /**
     * The joint list.
     */
    jointList,
    /**
     * The anim context.
     */
    animContext,
    /**
     * The num tracks.
     */
    numTracks,
    /**
     * The duration.
     */
    duration, create,
    /**
     * The start offset.
     */
    startOffset, weight, graph,
    /**
     * The anim graph.
     */
    animGraph,
    /**
     * The anim node.
     */
    animNode,
    /**
     * The blend node.
     */
    blendNode,
    /**
     * The blend directional node.
     */
    blendDirectionalNode,
    /**
     * The blend per joint node.
     */
    blendPerJointNode,
    /**
     * The multitrack node.
     */
    multitrackNode,
    /**
     * The transition node.
     */
    transitionNode,
    /**
     * The switch node.
     */
    switchNode,
    /**
     * The random node.
     */
    randomNode,
    /**
     * The posture offset node.
     */
    postureOffsetNode,
    /**
     * The state node.
     */
    stateNode,
    /**
     * The parameters.
     */
    parameters, keyframe, morph,
    /**
     * The splinefilex.
     */
    splineFilex,
    /**
     * The graph animfilex.
     */
    graphAnimFilex,
    /**
     * The graph materialfilex.
     */
    graphMaterialFilex, addInput, removeInput, to, when,
    /**
     * The screen space.
     */
    screenSpace,
    /**
     * The eye space.
     */
    eyeSpace,
    /**
     * The eye space modifier.
     */
    eyeSpaceModifier,
    /**
     * The material graph.
     */
    materialGraph,
    /**
     * The format graph.
     */
    formatGraph,
    /**
     * The math.
     */
    math, operators, trigonometry, exponential, functions, geometric, vectors,
    /**
     * The subtract.
     */
    subtract,
    /**
     * The multiply.
     */
    multiply,
    /**
     * The divide.
     */
    divide,
    /**
     * The sign.
     */
    sign,
    /**
     * The floor.
     */
    floor,
    /**
     * The ceil.
     */
    ceil,
    /**
     * The fract.
     */
    fract,
    /**
     * The modulo.
     */
    modulo, power, sqrt,
    /**
     * The inv square root.
     */
    invSqrt,
    /**
     * The exp 10.
     */
    exp10,
    /**
     * The exp 2.
     */
    exp2,
    /**
     * The log 10.
     */
    log10,
    /**
     * The log 2.
     */
    log2,
    /**
     * The cos.
     */
    cos,
    /**
     * The cos time.
     */
    cosTime,
    /**
     * The sin.
     */
    sin,
    /**
     * The tan.
     */
    tan,
    /**
     * The acos.
     */
    acos,
    /**
     * The asin.
     */
    asin,
    /**
     * The atan.
     */
    atan,
    /**
     * The atan 2.
     */
    atan2,
    /**
     * The abs.
     */
    abs,
    /**
     * The min.
     */
    min,
    /**
     * The max.
     */
    max,
    /**
     * The clamp.
     */
    clamp,
    /**
     * The mix.
     */
    mix,
    /**
     * The step.
     */
    step,
    /**
     * The smoothstep.
     */
    smoothstep,
    /**
     * The dot product.
     */
    dotProduct,
    /**
     * The cross product.
     */
    crossProduct,
    /**
     * The normalize.
     */
    normalize,
    /**
     * The reflect.
     */
    reflect,
    /**
     * The refract.
     */
    refract, refract2, length,
    /**
     * The face forward.
     */
    faceForward,
    /**
     * The distance.
     */
    distance,
    /**
     * The constants.
     */
    constants, constant1, constant2, constant3, constant4,
    /**
     * The uniforms.
     */
    uniforms, builtInUniform,
    /**
     * The custom uniform.
     */
    customUniform,
    /**
     * The attributes.
     */
    attributes,
    /**
     * The vertex attributes.
     */
    vertexAttributes,
    /**
     * The pixel attributes.
     */
    pixelAttributes,
    /**
     * The utils.
     */
    utils,
    /**
     * The color.
     */
    color,
    /**
     * The pixel color.
     */
    pixelColor,
    /**
     * The normal.
     */
    normal,
    /**
     * The samplers.
     */
    samplers,
    /**
     * The sampler 2 d.
     */
    sampler2d,
    /**
     * The sampler cube.
     */
    samplerCube,
    /**
     * The cubemap.
     */
    cubemap,
    /**
     * The spheremap.
     */
    spheremap,
    /**
     * The signed distance.
     */
    signedDistance,
    /**
     * The global ambient.
     */
    globalAmbient,
    /**
     * The per vertex lighting.
     */
    perVertexLighting,
    /**
     * The per pixel lighting.
     */
    perPixelLighting,
    /**
     * The toon lighting.
     */
    toonLighting,
    /**
     * The panner.
     */
    panner,
    /**
     * The color to normal.
     */
    colorToNormal,
    /**
     * The object space normal.
     */
    objectSpaceNormal,
    /**
     * The tangent space normal.
     */
    tangentSpaceNormal,
    /**
     * The vector swizzling.
     */
    vectorSwizzling,
    /**
     * The parallax.
     */
    parallax,
    /**
     * The parallax occlusion.
     */
    parallaxOcclusion,
    /**
     * The interval mapping.
     */
    intervalMapping,
    /**
     * The relief mapping.
     */
    reliefMapping,
    /**
     * The steep parallax.
     */
    steepParallax,
    /**
     * The iterative mapping.
     */
    iterativeMapping,
    /**
     * The height map channel.
     */
    heightMapChannel,
    /**
     * The bump scale.
     */
    bumpScale,
    /**
     * The bump bias.
     */
    bumpBias,
    /**
     * The depth bias.
     */
    depthBias,
    /**
     * The offset limiting.
     */
    offsetLimiting,
    /**
     * The upward.
     */
    upward,
    /**
     * The inverse height.
     */
    inverseHeight,
    /**
     * The linear steps.
     */
    linearSteps,
    /**
     * The binary steps.
     */
    binarySteps,
    /**
     * The min steps.
     */
    minSteps,
    /**
     * The max steps.
     */
    maxSteps,
    /**
     * The depth correction.
     */
    depthCorrection,
    /**
     * The silhouette.
     */
    silhouette,
    /**
     * The factor out.
     */
    factorOut,
    /**
     * The factor in.
     */
    factorIn,
    /**
     * The range start.
     */
    rangeStart,
    /**
     * The range end.
     */
    rangeEnd,
    /**
     * The simplified.
     */
    simplified,
    /**
     * The field getter.
     */
    fieldGetter,
    /**
     * The field setter.
     */
    fieldSetter,
    /**
     * The field add.
     */
    fieldAdd,
    /**
     * The field multiply.
     */
    fieldMultiply, fieldConcat,
    /**
     * The fields.
     */
    fields,
    /**
     * The position modifier.
     */
    positionModifier,
    /**
     * The geometry.
     */
    geometry,
    /**
     * The material.
     */
    material,
    /**
     * The no mat.
     */
    noMat,
    /**
     * The uv.
     */
    uv,
    /**
     * The uv set.
     */
    uvSet,
    /**
     * The visible.
     */
    visible,
    /**
     * The bv.
     */
    bv,
    /**
     * The bbox.
     */
    bbox,
    /**
     * The bsphere.
     */
    bsphere,
    /**
     * The faces using with orient.
     */
    facesUsingWithOrient,
    /**
     * The line color.
     */
    lineColor,
    /**
     * The texture map.
     */
    textureMap,
    /**
     * The coverage.
     */
    coverage,
    /**
     * The targets.
     */
    targets,
    /**
     * The motions.
     */
    motions,
    /**
     * The empty.
     */
    empty,
    /**
     * The positions.
     */
    positions,
    /**
     * The tex coords.
     */
    texCoords,
    /**
     * The tex coords 2.
     */
    texCoords2,
    /**
     * The normals.
     */
    normals,
    /**
     * The tangents.
     */
    tangents,
    /**
     * The face indices.
     */
    faceIndices,
    /**
     * The bone idweight.
     */
    boneIDWeight,
    /**
     * The bind pose pos.
     */
    bindPosePos,
    /**
     * The bind pose nrm.
     */
    bindPoseNrm,
    /**
     * The properties.
     */
    properties,
    /**
     * The maps.
     */
    maps,
    /**
     * The shader.
     */
    shader,
    /**
     * The used by.
     */
    usedBy,
    /**
     * The no texture.
     */
    noTexture,
    /**
     * The map.
     */
    map,
    /**
     * The create map.
     */
    createMap,
    /**
     * The u tile.
     */
    uTile,
    /**
     * The v tile.
     */
    vTile,
    /**
     * The u offset.
     */
    uOffset,
    /**
     * The v offset.
     */
    vOffset,
    /**
     * The texture.
     */
    texture,
    /**
     * The fail to load texture.
     */
    failToLoadTexture,
    /**
     * The colors.
     */
    colors,
    /**
     * The transparent.
     */
    transparent,
    /**
     * The transparency.
     */
    transparency,
    /**
     * The shininess.
     */
    shininess,
    /**
     * The emissive.
     */
    emissive,
    /**
     * The blending.
     */
    blending,
    /**
     * The mesh using.
     */
    meshUsing,
    /**
     * The ratio.
     */
    ratio,
    /**
     * The no shader.
     */
    noShader,
    /**
     * The shader select tip.
     */
    shaderSelectTip,
    /**
     * The open shader editor.
     */
    openShaderEditor,
    /**
     * The open shader gen.
     */
    openShaderGen,
    /**
     * The open external.
     */
    openExternal,
    /**
     * The no shader selected.
     */
    noShaderSelected,
    /**
     * The constant.
     */
    constant,
    /**
     * The precision.
     */
    precision,
    /**
     * The shader tech.
     */
    shaderTech,
    /**
     * The glsl.
     */
    glsl,
    /**
     * The glsl tip.
     */
    glslTip,
    /**
     * The unload.
     */
    unload,
    /**
     * The unload all shaders.
     */
    unloadAllShaders,
    /**
     * The generate.
     */
    generate,
    /**
     * The generate tip.
     */
    generateTip,
    /**
     * The mesh options.
     */
    meshOptions,
    /**
     * The general options.
     */
    generalOptions,
    /**
     * The material options.
     */
    materialOptions,
    /**
     * The gpu morph.
     */
    gpuMorph,
    /**
     * The gpu morph target.
     */
    gpuMorphTarget,
    /**
     * The gpu skin.
     */
    gpuSkin,
    /**
     * The glosiness map.
     */
    glosinessMap,
    /**
     * The shininess map.
     */
    shininessMap,
    /**
     * The specular map.
     */
    specularMap,
    /**
     * The emission map.
     */
    emissionMap,
    /**
     * The refraction map.
     */
    refractionMap,
    /**
     * The reflection map.
     */
    reflectionMap,
    /**
     * The height map.
     */
    heightMap,
    /**
     * The normal map.
     */
    normalMap,
    /**
     * The normal map object space.
     */
    normalMapObjectSpace,
    /**
     * The diffuse 2 map.
     */
    diffuse2Map,
    /**
     * The opacity map.
     */
    opacityMap,
    /**
     * The diffuse map.
     */
    diffuseMap,
    /**
     * The lightmap.
     */
    lightmap,
    /**
     * The Fast.
     */
    fast,
    /**
     * The shader compile ok.
     */
    shaderCompileOk,
    /**
     * The shader compile ko.
     */
    shaderCompileKo,
    /**
     * The keys.
     */
    keys,
    /**
     * The index.
     */
    index,
    /**
     * The time.
     */
    time,
    /**
     * The timeline.
     */
    timeline,
    /**
     * The action.
     */
    action,
    /**
     * The add.
     */
    add,
    /**
     * The rename.
     */
    rename,
    /**
     * The name in use.
     */
    nameInUse,
    /**
     * The duplicate.
     */
    duplicate,
    /**
     * The insert after.
     */
    insertAfter,
    /**
     * The insert before.
     */
    insertBefore,
    /**
     * The remove selected.
     */
    removeSelected,
    /**
     * The remove all except.
     */
    removeAllExcept,
    /**
     * The remove all.
     */
    removeAll,
    /**
     * The remove.
     */
    remove,
    /**
     * The no transform to remove.
     */
    noTransformToRemove,
    /**
     * The no transform selected.
     */
    noTransformSelected,
    /**
     * The transform remove warn.
     */
    transformRemoveWarn,
    /**
     * The Inverted axis.
     */
    invAxis,
    /**
     * The translation.
     */
    translation,
    /**
     * The translate.
     */
    translate,
    /**
     * The translate to center.
     */
    translate_to_center,
    /**
     * The translate to ground.
     */
    translate_to_ground,
    /**
     * The rotation.
     */
    rotation,
    /**
     * The rotate.
     */
    rotate,
    /**
     * The scale.
     */
    scale,
    /**
     * The scale rotate.
     */
    scaleRotate,
    /**
     * The Local axis.
     */
    localAxis,
    /**
     * These constants have no doc comments; their keys are their names as written.
     */
    selectEntry, resourceMissing, uniform, uniformName, uniformExists,
    /**
     * The vertex shader.
     */
    vertexShader,
    /**
     * The fragment shader.
     */
    fragmentShader,
    /**
     * The vert frag editor.
     */
    vertFragEditor,
    /**
     * The shader preview.
     */
    shaderPreview,
    /**
     * The texture preview.
     */
    texturePreview,
    /**
     * The code.
     */
    code,
    /**
     * The compile.
     */
    compile, fragmentExportOk, fragmentExportKo, importFragmentCode, vertexExportOk, vertexExportKo, importVertexCode, exportShaderCode, teapot, box, sphere, cylinder, capsule, cube, room, quad, failToLoad, fileLoadedIn, modelEmpty, modelNotFoundOrError, standardViewTip, galleryViewTip,
    /**
     * The plane cutter.
     */
    planeCutter,
    /**
     * The plane cut.
     */
    planeCut, planeInverseSide, planeFillCutArea, planeAlong, forMoreInfoVisit, contactUsAt;
    //------------------------------------------------------------------------------------------------
    private volatile String tmp = null;

    @Override
    public String toString() {
        // Falls back to the constant name, so the text is never null.
        return (tmp != null) ? tmp : name();
    }

    @Override
    public String getKey() {
        return name();
    }

    @Override
    public void setTranslation(String langString) {
        this.tmp = langString;
    }

    @Override
    public String getText() {
        return toString();
    }

    @Override
    public String format(Object... arg) {
        // The text is used as the format pattern, so a translation must contain placeholders
        // matching the arguments, e.g. "%s" for one argument.
        String str;
        try {
            str = String.format(this.toString(), arg);
        } catch (Exception e) {
            e.printStackTrace();
            str = this.toString();
        }
        return str;
    }

}
