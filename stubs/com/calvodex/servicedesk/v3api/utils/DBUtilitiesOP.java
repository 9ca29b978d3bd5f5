// Stand-in for the help-desk server's query helper under its other name: the same as DButilities.
package com.calvodex.servicedesk.v3api.utils;

import com.calvodex.sdpod.v3api.utils.DButilities;

public class DBUtilitiesOP extends DButilities {
}
