// Stand-in for the engine's com.ixledex.model.asset.OnLoadListener: called with the asset (model,
// motion or model instance) once it has loaded.
package com.ixledex.model.asset;

public interface OnLoadListener
{
    void onLoad(Object loaded);
}
