/*
 * Base model that keeps the shared ModelManager for subclasses to use.
 */
package im.xinda.youdu.sdk.model;

public class BaseModel {

	protected ModelManager modelMgr;
	
	public BaseModel(ModelManager modelMgr) {
		this.modelMgr = modelMgr;
	}
}
