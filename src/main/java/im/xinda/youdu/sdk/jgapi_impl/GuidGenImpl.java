/*
 * Creates ids as random UUID strings of 36 characters with hyphens.
 */
package im.xinda.youdu.sdk.jgapi_impl;

import im.xinda.youdu.jgapi.GuidGen;

import java.util.UUID;

public class GuidGenImpl extends GuidGen {

	@Override
	public String Create() {
		return UUID.randomUUID().toString();
	}

}
