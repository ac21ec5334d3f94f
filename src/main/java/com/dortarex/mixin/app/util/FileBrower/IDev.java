/*
 * Contract for getting mount info for internal and external storage.
 */
package com.dortarex.mixin.app.util.FileBrower;

interface IDev {
	Dev_MountInfo.DevInfo getInternalInfo();
	Dev_MountInfo.DevInfo getExternalInfo();
}
