/*
 * Static helpers used across the app. They check connectivity, show a network-error toast and
 * apply the app's regular font. They parse "1" flags and offset timestamps, convert dp to pixels,
 * build colored oval drawables and decrypt Base64 payloads with a passphrase. Decryption and date
 * parsing send failures to handleException, which prints the stack trace and reports to
 * Crittercism, then return "" or 0 instead of throwing.
 */
package fr.elviza.lefigarotv.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.crittercism.app.Crittercism;

import fr.elviza.lefigarotv.FigaroTVApplication;
import fr.elviza.lefigarotv.R;

import java.security.Key;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class Utils {
	
	@SuppressWarnings("unused")
	private static String TAG =  Utils.class.getSimpleName();

	public static boolean isNetworkAvailable(final Context context) {
	    final ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
	    
	    NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
	    
	    // getActiveNetworkInfo gives null when no network is active. A network that exists but is
	    // not yet connected also yields false.
	    if (ni != null && ni.isConnected()) {
	    	return true;
	    }
	    
	    return false;
	}
	
	public static void showToast(Context context, int msgType) {
		
		switch (msgType) {
		case 1: // network error

			Toast toast = Toast.makeText(context, R.string.no_connection_error, Toast.LENGTH_SHORT);
			toast.show();
			break;

		default:
			// Only type 1 is handled, so any other value throws instead of silently showing
			// nothing.
			throw new UnsupportedOperationException( "Unknown toast: " + msgType );
		}
	}
	
	/** Apply the regular font to the view if it is a TextView */
	public static void applyRegularFont(View v){
		// Views that are not TextViews are left alone. An existing bold or italic style is kept,
		// and the default style is used when no typeface is set.
		if(v instanceof TextView){
				((TextView)v).setTypeface(
						FigaroTVApplication.FONT_REGULAR,
						((TextView)v).getTypeface() != null ? 
								((TextView)v).getTypeface().getStyle() : Typeface.DEFAULT.getStyle());
			}
	}
	

	public static boolean getBooleanFromString(String valToCheck) {
		if(valToCheck != null) {
			// Only the exact string "1" is true. Values such as "true", " 1" or null give false.
			if(valToCheck.equals("1"))  {
				return true;
			}
		}
		
		return false;
	}
	
	public synchronized static String decryptAES(String str, String passPhrase) {
		
		String returnStr = "";
		
        try {
        	byte[] mySalt;
        	
        	// Convert the string into bytes
        	byte[] bytes = Base64.decode(str, Base64.DEFAULT);
        	
        	// Get the salt
            mySalt = new byte[8];
            // The decoded bytes hold an 8-byte prefix, then the 8-byte salt at offsets 8–15, then
            // ciphertext from offset 16. Input shorter than 16 bytes throws here and the method
            // returns "".
            System.arraycopy(bytes, 8, mySalt, 0, mySalt.length);
            
            // Generate the AES Key;
            PBEParameterSpec defParams = new PBEParameterSpec(mySalt,0);
            PBEKeySpec keySpec = new PBEKeySpec(passPhrase.toCharArray());
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWITHMD5AND256BITAES-CBC-OPENSSL");
            Cipher ecipher = Cipher.getInstance("PBEWITHMD5AND256BITAES-CBC-OPENSSL");
            Key key = factory.generateSecret(keySpec);
            ecipher.init(Cipher.DECRYPT_MODE, key, defParams);
            
            // Decrypt the message that follows the 16-byte header and convert bytes to string
            byte[] updatebytes = ecipher.doFinal(bytes, 16, bytes.length - 16);
            // Bytes are turned into text with the platform default charset.
            returnStr = new String(updatebytes);
            
        } 
        catch(Exception ex) {
        	handleException(ex);
        }
		
        return returnStr;
	}
	
	
	public static void handleException(Exception ex) {
		ex.printStackTrace();
    	Crittercism.logHandledException(ex);
	}

	
	public static long getTimeMillisFromDate(String timeStamp) {
		
		// Strings under 11 characters are skipped. The Z pattern expects an offset like "+0200",
		// so a trailing "Z" or "+02:00" fails to parse and 0 is returned.
		if(timeStamp != null && !timeStamp.isEmpty() && timeStamp.length() >= 11) {
			
			// A new formatter is created per call because SimpleDateFormat is not thread-safe.
			SimpleDateFormat sdf = 
				    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
			Date d;
			try {
				d = sdf.parse(timeStamp);
				return d.getTime();
			}
			catch (Exception ex) {
				handleException(ex);
			}	
		}
		
		return 0;
	}
	
	
	public static int convertDpToPixel(Context ctx, int dp) {
		Resources r = ctx.getResources();
		// At density 2.0, 16 dp gives 32.0 px. At density 1.5, 15 dp gives 22.5, which rounds to
		// 23.
		float px = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 
				dp, 
				r.getDisplayMetrics()
		);
		
		return Math.round(px);
	}
	
	public static ShapeDrawable getOvalDrawable(Context context, int color) {
		
		final int drawableSize = context.getResources().getDimensionPixelSize(R.dimen.flash_icon_size);
        ShapeDrawable oval = new ShapeDrawable(new OvalShape());
        oval.getPaint().setColor(color);
        // Setting equal intrinsic width and height makes the oval a circle of flash_icon_size
        // unless the drawable is given other bounds.
        oval.setIntrinsicWidth(drawableSize);
        oval.setIntrinsicHeight(drawableSize);
        
        return oval;
    }
	
	

}
