// Stand-in for the patch agent's hook that gets the vendor's patch list and returns the patches to apply.
package com.zoho.delta.agent;

import java.util.List;

public interface PatchInfoValidator {
    List<PatchInfo> getValidPatches(List<PatchInfo> patchInfo);
}
