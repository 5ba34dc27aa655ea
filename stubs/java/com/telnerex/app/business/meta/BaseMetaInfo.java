/* Stand-in for the host search platform that loads the plug-in; not the real host. */
package com.telnerex.app.business.meta;

import com.telnerex.app.bean.GenericMetaInfo;

/** A source's answer to the host's meta-info requests. */
public abstract class BaseMetaInfo
{
	public abstract GenericMetaInfo getInfo(GenericMetaInfo inputInfo);
}
