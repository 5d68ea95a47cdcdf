/*
 * Callback that takes substitution output as a start, then each text piece in order, then a
 * finish.
 */
package world.dragon.template;

public interface TemplateProcessListener {
	public void startProcess();
	public void occurAppendElm(String str);
	public void finishProcess();
}
