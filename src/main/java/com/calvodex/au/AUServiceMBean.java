/*
 * Empty management interface that adds no operations to Service, for AUService to implement.
 */
package com.calvodex.au;

import com.adventnet.mfw.service.Service;

public interface AUServiceMBean extends Service{
}
