package ixledex.editor.ui.screen.model.collision;

/// The set of collision shape types available in the collision studio.
enum CollisionShapeType {

    /**
     * None is first, so its ordinal is 0; reordering the constants changes every ordinal.
     */
    None, Box, Sphere, Cylinder, Capsule, ConvexHull, ConvexDecomposition, Mesh
}
