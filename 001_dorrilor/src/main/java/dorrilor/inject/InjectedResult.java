/*
 * Receives a call's result through one overload per kind of value.
 */
package dorrilor.inject;

public interface InjectedResult {
	
	void readResult(boolean v);
	void readResult(char v);
	void readResult(int v);
	void readResult(long v);
	void readResult(float v);
	void readResult(double v);
	void readResult(Object v);
}
