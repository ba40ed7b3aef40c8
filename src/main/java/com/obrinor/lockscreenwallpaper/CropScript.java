/*
 * Wraps a RenderScript script named "crop" that is built from the 32-bit and 64-bit bitcode
 * supplied by CropBitCode. The setters write the input allocation and the X and Y offsets into the
 * script's exported globals by index and also keep a Java copy. crop rejects an output allocation
 * whose element is not compatible with U8_4, four unsigned bytes per cell, and then launches the
 * kernel over it.
 */
package com.obrinor.lockscreenwallpaper;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;

public class CropScript
        extends ScriptC {
    private int offsetX;
    private int offsetY;
    private Allocation inputAllocation;
    private Element allocationElement;
    private Element intElement;
    private Element pixelElement;
    
    public CropScript(RenderScript rs) {
        super(rs, "crop", CropBitCode.getBitCode32(), CropBitCode.getBitCode64());
        allocationElement = Element.ALLOCATION(rs);
        intElement = Element.I32(rs);
        pixelElement = Element.U8_4(rs);
    }
    
    public synchronized void setInputAllocation(Allocation inputAllocation) {
        setVar(mExportVarIdx_inputAllocation, inputAllocation);
        this.inputAllocation = inputAllocation;
    }
    
    public synchronized void setOffsetX(int offsetX) {
        setVar(mExportVarIdx_offsetX, offsetX);
        this.offsetX = offsetX;
    }
    
    public synchronized void setOffsetY(int offsetY) {
        setVar(mExportVarIdx_offsetY, offsetY);
        this.offsetY = offsetY;
    }
    
    public void run(Allocation an) {
        crop(an, null);
    }
    
    public void crop(Allocation aout, Script.LaunchOptions sc) {
        if (!aout.getType().getElement().isCompatible(pixelElement)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        // With no input allocation, the launch runs over the output's dimensions; a null sc covers
        // every cell.
        forEach(mExportForEachIdx_crop, (Allocation) null, aout, null, sc);
    }
    
    /**
     * These indices must match the export order inside the bitcode; the kernel's forEach slot is
     * 1.
     */
    private static final int mExportVarIdx_inputAllocation = 0;
    private static final int mExportVarIdx_offsetX = 1;
    private static final int mExportVarIdx_offsetY = 2;
    private static final int mExportForEachIdx_crop = 1;
}
