/*
 * Exposes SPUniqueIDPassActvity under this package without adding any behavior.
 */
package com.garvira.sportal.sdk.app;

import com.garvira.sportal.secid.uniq.SPUniqueIDPassActvity;

public class SPSecIDUniqueActvity extends SPUniqueIDPassActvity {

}
