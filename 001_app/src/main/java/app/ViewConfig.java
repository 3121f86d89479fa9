/*
 * View configuration with a z-up flag and a view mode that starts at 1; both have public getters
 * and private setters.
 */
package app;

import com.ixledex.camera.IViewConfiguration;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

@Getter
public final class ViewConfig implements IViewConfiguration {
	@Setter(AccessLevel.PRIVATE) private boolean zUp;
	@Setter(AccessLevel.PRIVATE) private int viewMode= 1;
}
