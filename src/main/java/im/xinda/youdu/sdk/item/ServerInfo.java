/*
 * Holds server connection settings as strings and classifies them. isEnterprise needs a port plus
 * a server or intranet address. isCloud needs a non-empty all-digit buin and a setup that is not
 * enterprise.
 */
package im.xinda.youdu.sdk.item;

import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.utils.Utils;

/*
 * 服务器信息
 */
public class ServerInfo {
	public String server;
	public String port;
	public String intranet;
	public String buin;
	public String name;

	public boolean isEnterprise() {
		return (!StringUtils.isEmptyOrNull(server) || !StringUtils.isEmptyOrNull(intranet)) && !StringUtils.isEmptyOrNull(port);
	}

	public boolean intranetValid() {
		return !StringUtils.isEmptyOrNull(intranet);
	}

	public boolean isCloud() {
		// A null buin returns false before the other checks run.
		return buin != null && !isEnterprise() && Utils.isAllDigital(buin) && buin.length() > 0;
	}
}
