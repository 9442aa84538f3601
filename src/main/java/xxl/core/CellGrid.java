/*
 * Keeps a state byte for each of 21 keys in two arrays. setKeyState maps a device key code to an
 * index and writes pressed under the lock; checkCell, isActive and hasActive test bits 1, 2 and 4
 * of those bytes, and indexToKey maps an index back to a key code.
 */
package xxl.core;

import javax.microedition.lcdui.Canvas;

public final class CellGrid
{
    /**
     * Only setKeyState synchronizes on this here; clear and checkCell read and write without it.
     */
    public Object lock = new Object();
    public byte[] pressed = new byte[21];
    /**
     * No method here sets latched except clear, which zeroes it; isActive and hasActive look only
     * at this array.
     */
    public byte[] latched = new byte[21];
    public boolean dirty = false;
    
    public final void clear()
    {
        for (int i = 0; i < 21; i++) {
            pressed[i] = 0;
            latched[i] = 0;
        }
    }

    public final boolean checkCell(int code)
    {
        // The 0x08000000 bit picks the pressed array and pulse mode: 0x08000005 reads key 5 from
        // pressed, while 5 alone reads latched[5].
        boolean pulsed = (code & 0x08000000) != 0;
        int idx = code & 0xF7FFFFFF;
        byte[] arr = (pulsed) ? pressed : latched;
        
        // With the flag cleared, the recursive call tests latched first, and a hit there returns
        // true without marking pressed.
        if (pulsed && checkCell(idx)) {
            return true;
        }
        
        // Bit 1 must be set and bit 4 clear: 1 or 3 is active, 5 is not.
        boolean active = (arr[idx] & 1) != 0 && (arr[idx] & 4) == 0;
        
        if (pulsed && active) {
            pressed[idx] |= 2;
        }
        
        return active;
    }

    public final boolean hasActive()
    {
        for (int i = 0; i < 21; i++)
        {
            if (isActive(i)) return true;
        }
        
        return false;
    }

    public final boolean isActive(int index) {
        // A byte of exactly 7 is excluded; otherwise bit 1 or bit 4 counts, so 4 and 5 are active
        // but 2 is not.
        return latched[index] != 0x7 && ((latched[index] & 0x4) != 0 || (latched[index] & 0x1) != 0);
    }

    public final void setKeyState(int key, int value) {
        int index = -1;
        
        // Digit keys map to 0-9, star and pound to 10 and 11, and the negative codes below to
        // 12-20; any other key leaves -1 and is ignored.
        if (key >= '0' && key <= '9') {
            index = key - '0';
        }
        else
        {
            switch (key) {
                case -1: {
                    index = 13;
                    break;
                }
                case -5: {
                    index = 12;
                    break;
                }
                case -2:
                {
                    index = 14;
                    break;
                }
                case -3:
                {
                    index = 15;
                    break;
                }
                case -4:
                {
                    index = 16;
                    break;
                }
                case -6:
                {
                    index = 19;
                    break;
                }
                case -7:
                {
                    index = 20;
                    break;
                }
                case -8:
                {
                    index = 17;
                    break;
                }
                case -11:
                {
                    index = 18;
                    break;
                }
                case Canvas.KEY_POUND: {
                    index = 11;
                    break;
                }
                case Canvas.KEY_STAR:
                {
                    index = 10;
                    break;
                }
            }
        }
        
        synchronized(lock) {
            if (index != -1) {
                // A value of 1 overwrites the entry; any other value is ORed in only when the key
                // already has state, so 1 then 4 gives 5, while 4 on a zeroed key stays 0.
                if (value == 1) {
                    pressed[index] = (byte)value;
                }
                else if (pressed[index] != 0) {
                    pressed[index] |= value;
                }
            }
        }
    }

    public static int indexToKey(int v) {
        switch (v) {
            case 11: {
                return Canvas.KEY_POUND;
            }
            case 10: {
                return Canvas.KEY_STAR;
            }
            case 9: {
                return Canvas.KEY_NUM9;
            }
            case 8: {
                return Canvas.KEY_NUM8;
            }
            case 7: {
                return Canvas.KEY_NUM7;
            }
            case 6: {
                return Canvas.KEY_NUM6;
            }
            case 5: {
                return Canvas.KEY_NUM5;
            }
            case 4: {
                return Canvas.KEY_NUM4;
            }
            case 3: {
                return Canvas.KEY_NUM3;
            }
            case 2: {
                return Canvas.KEY_NUM2;
            }
            case 1: {
                return Canvas.KEY_NUM1;
            }
            case 0: {
                return Canvas.KEY_NUM0;
            }
            case 12: {
                return -5;
            }
            case 14: {
                return -2;
            }
            case 15: {
                return -3;
            }
            case 16: {
                return -4;
            }
            case 19: {
                return -6;
            }
            case 20: {
                return -7;
            }
            case 17: {
                return -8;
            }
            case 18: {
                return -11;
            }
            case 13: {
                return -1;
            }
            // Indexes 21 to 25 have no key of their own and map to 5, 2, 8, 4 and 6; anything else
            // gives 0.
            case 21: {
                return Canvas.KEY_NUM5;
            }
            case 22: {
                return Canvas.KEY_NUM2;
            }
            case 23: {
                return Canvas.KEY_NUM8;
            }
            case 24: {
                return Canvas.KEY_NUM4;
            }
            case 25: {
                return Canvas.KEY_NUM6;
            }
            default: {
                return 0;
            }
        }
    }    
}
