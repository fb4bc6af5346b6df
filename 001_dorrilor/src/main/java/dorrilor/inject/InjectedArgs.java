/*
 * Receives a call's arguments, first their count and then each one by index through a typed
 * overload.
 */
package dorrilor.inject;

public interface InjectedArgs {
	
	void readArgN(int argN);
	void readArg(int argi, boolean v);
	void readArg(int argi, char v);
	void readArg(int argi, int v);
	void readArg(int argi, long v);
	void readArg(int argi, float v);
	void readArg(int argi, double v);
	void readArg(int argi, Object v);
}
