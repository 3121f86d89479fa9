/*
 * Two plain loading modes, DEFAULT and ASYNC.
 */
package app;

public enum LoadMode
{
	DEFAULT,
	ASYNC;
}
