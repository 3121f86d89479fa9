/*
 * Lets an object expose and receive an integer id.
 */
package app;

public interface Identifiable {
	int getId();
	
	void setId(int id);
}
