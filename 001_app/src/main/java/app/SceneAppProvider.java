/*
 * Exposes a SceneApp; SceneApp implements it by returning itself.
 */
package app;

 public interface SceneAppProvider  {

	SceneApp getSceneApp();
    
}
