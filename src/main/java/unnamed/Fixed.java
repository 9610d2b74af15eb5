/*
 * Static fixed-point arithmetic on ints with 12 fractional bits, so ONE is 4096. The static block
 * sets the shift first and derives from it ONE, pi, shifted copies of four constant tables and the
 * decimal scale used by parse. The conversions and multiply all shift by that same amount.
 */
package unnamed;

public abstract class Fixed {

	private static int shift = 0;
	private static int fractionDigits;
	private static int scale;
	public static int ONE;
    
	public static int fromInt(int i) {
        if (i < 0) {
            return -(-i << shift);
        } else {
            return i << shift;
        }
    }

    /**
     * s must be non-empty, and digits past fractionDigits are cut. With scale 10000, "1.5" gives
     * frac 5 padded to 5000, then (5000 << 12) / 10000 = 2048, so the result is 4096 + 2048 =
     * 6144. "-.25" gives -1024, because the sign is stripped first and applied last.
     */
    public static int parse(String s) {
        int intPart;
        String fracPart = null;
        boolean negative = false;
        
        if (s.charAt(0) == '-') {
            negative = true;
            s = s.substring(1);
        }
        
        int k = s.indexOf('.');

        if (k < 0) {
            intPart = Integer.parseInt(s);
        } else if (k == 0) {
            intPart = 0;
            fracPart = s.substring(1);
        } else if ( k == (s.length() - 1)) {
            intPart = Integer.parseInt(s.substring(0, k));
        } else {
            intPart = Integer.parseInt(s.substring(0, k));
            fracPart = s.substring(k+1);
        }

        int frac = 0;
        if (fracPart != null) {
            if (fracPart.length() > fractionDigits) {
                fracPart = fracPart.substring(0, fractionDigits);
            }
            if (fracPart.length() > 0) {
                frac = Integer.parseInt(fracPart);
                for (k = fractionDigits - fracPart.length(); k > 0; k--) {
                    frac *= 10;
                }
            }
        }
        
        int i = (intPart << shift) + (frac << shift) / scale;
        if (negative) {
            i = -i;
        }
        
        return i;
    }
    
    /**
     * Shifts the magnitude so the result truncates toward zero: -6144 gives -1, where a plain
     * shift would give -2.
     */
    public static int toInt(int fix) {
        if (fix < 0) {
            return -(-fix >> shift);
        } else {
            return fix >> shift;
        }
    }
    
    /**
     * The 64-bit product keeps large operands from overflowing before the shift: 6144 times 6144
     * gives 9216, which is 1.5 squared as 2.25.
     */
    public static int multiply(int fx, int fy) {
    	return (int)(((long)fx * fy) >> shift);
    }
	
    
    private static int pi;    
    
    
    private static final int TABLE_A[] = {
        16342350, 
        356589659
    };
    
    /**
     * Allocated by this initializer before the static block runs, since static initializers run in
     * textual order.
     */
    private static int TABLE_A_SHIFTED[] = new int[TABLE_A.length];

    private static final int TABLE_B[] = {
        -20110432,
        79737141,
        227756102,
        1686557206
    };    

    private static int TABLE_B_SHIFTED[] = new int[TABLE_B.length];

    private static final int TABLE_C[] = {
        1431655765, 
        858993459,
        613566760,
        477218077,
        390489238,
        328862160,
        317788895
    };
    
    private static int TABLE_C_SHIFTED[] = new int[TABLE_C.length];

    private static final int TABLE_D[] = {
        357913941, 
        -5965232, 
        142029,
        -3550,
        88
    };
    
    private static int TABLE_D_SHIFTED[] = new int[TABLE_D.length];


    static {
        shift = 12;
        Fixed.ONE = 1 << shift;
        // pi in fixed point
        Fixed.pi = (int) (3.14159265358979 * Fixed.ONE);

        for( int i = 0; i < TABLE_A.length; i++ ) {
            TABLE_A_SHIFTED[ i ] = TABLE_A[ i ] >> 19;
        }

        for( int i = 0; i < TABLE_B.length; i++ ) {
            TABLE_B_SHIFTED[ i ] = TABLE_B[ i ] >> 18;
        }

        for( int i = 0; i < TABLE_C.length; i++ ) {
            TABLE_C_SHIFTED[ i ] = TABLE_C[ i ] >> 19;
        }

        for( int i = 0; i < TABLE_D.length; i++ ) {
            TABLE_D_SHIFTED[ i ] = TABLE_D[ i ] >> 19;
        }
        
        // decimal digits needed for the fraction part
        scale = 1;
        fractionDigits = 0;
        // Counts the decimal digits of ONE: 4096, 409, 40, 4 takes four steps, so fractionDigits
        // is 4 and scale is 10000.
        for (int i = ONE; i != 0; i /= 10) {
            scale *= 10;
            fractionDigits++;
        }
    }

}
