/* Stand-in for the host search platform that loads the plug-in; not the real host. */
package com.telnerex.app.bean;

/** Extra parameters of a crawl start; the stand-in host passes none. */
public class RequestParams
{
}
