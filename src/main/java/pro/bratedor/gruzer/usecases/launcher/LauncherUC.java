/*
 * Holds no state; the constructor and init both do nothing.
 */
package pro.bratedor.gruzer.usecases.launcher;

public class LauncherUC {

	public LauncherUC() {
	}
	
	public void init() {
	}
}
