/*
 * Builds and shows AlertDialogs and Toasts using one stored Context. The *Post methods wrap the
 * dialog work in a Runnable posted to gHandler, so the dialog is built on that Handler's Looper
 * thread. The notify overloads and showToast build and show at once on the calling thread. Every
 * callback button calls CallBack.callBack with an empty string.
 */
package dravetro.co.kr.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.Toast;

import dravetro.co.kr.R;

public class MsgNotify
{
	public  Context 		gContext 	= null;			//Activity Context

	/**
	 * The field initializer runs before the constructor body, so this Handler is created on the
	 * constructing thread and then replaced by aHandler; on a thread with no Looper, this
	 * initializer throws.
	 */
	public Handler gHandler	= new Handler();	//Handler

	public interface CallBack
	{
	     void callBack( String strValue );
	}

	//생성자
	public MsgNotify( Context context  , Handler aHandler )
	{
		gContext 		= context;
		this.gHandler	= aHandler;
	}


	/**
	 * Two-button dialog. The positive slot carries the R.string.no label and only dismisses, while
	 * the negative slot carries R.string.yes and is the one that invokes aCallBack. The dialog
	 * stays cancelable, so back or an outside touch closes it without a callback.
	 */
	public void notifyPost( final String aMsgStr , final CallBack aCallBack )
	{
		gHandler.post( new Runnable()
		{
    		public void run()
    		{
    			AlertDialog alertDialog;
    			alertDialog = new AlertDialog.Builder( gContext ).create();

    			alertDialog.setMessage( aMsgStr );
    			alertDialog.setButton( AlertDialog.BUTTON_POSITIVE, gContext.getString(R.string.no),
    					new DialogInterface.OnClickListener()
    			{
    				public void onClick( DialogInterface dialog , int which )
    				{
    					dialog.dismiss();

    				}
    			} );
    			alertDialog.setButton( AlertDialog.BUTTON_NEGATIVE, gContext.getString(R.string.yes),
    					new DialogInterface.OnClickListener()
    			{
    				public void onClick( DialogInterface dialog , int which )
    				{
    					aCallBack.callBack("");
    				}
    			} );
    			alertDialog.show();
		    }
		} );
	}


	/**
	 * setCancelable(false) plus a single button means the dialog can only be closed through that
	 * button, so closing it always runs aCallBack.
	 */
	public void confirmPost( final String aMsgStr , final CallBack aCallBack )
	{
		gHandler.post( new Runnable()
		{
    		public void run()
    		{
    			AlertDialog alertDialog;
    			alertDialog = new AlertDialog.Builder( gContext ).create();

    			alertDialog.setMessage( aMsgStr );
    			alertDialog.setCancelable(false);

    			alertDialog.setButton( AlertDialog.BUTTON_POSITIVE, gContext.getString(R.string.yes),
    					new DialogInterface.OnClickListener()
    			{
    				public void onClick( DialogInterface dialog , int which )
    				{
    					dialog.dismiss();
    					aCallBack.callBack("");
    				}
    			} );
    			alertDialog.show();
		    }
		} );
	}


	/**
	 * Same as confirmPost, except the button text is the literal "OK" instead of a string
	 * resource.
	 */
	public void confirmPostForOK( final String aMsgStr , final CallBack aCallBack )
	{
		gHandler.post( new Runnable()
		{
    		public void run()
    		{
    			AlertDialog alertDialog;
    			alertDialog = new AlertDialog.Builder( gContext ).create();

    			alertDialog.setMessage( aMsgStr );
    			alertDialog.setCancelable(false);

    			alertDialog.setButton( AlertDialog.BUTTON_POSITIVE, "OK",
    					new DialogInterface.OnClickListener()
    			{
    				public void onClick( DialogInterface dialog , int which )
    				{
    					dialog.dismiss();
    					aCallBack.callBack("");
    				}
    			} );
    			alertDialog.show();
		    }
		} );
	}


	/**
	 * A single cancel-labelled button that only dismisses; there is no callback, and the dialog
	 * remains cancelable.
	 */
	public void notifyPost( final String aMsgStr)
	{
		gHandler.post( new Runnable()
		{
    		public void run()
    		{
    			AlertDialog alertDialog;

    			alertDialog = new AlertDialog.Builder( gContext ).create();

    			alertDialog.setMessage( aMsgStr );

    			alertDialog.setButton( AlertDialog.BUTTON_NEGATIVE, gContext.getString(R.string.cancel),
    					new DialogInterface.OnClickListener()
    			{
    				public void onClick( DialogInterface dialog , int which )
    				{

    					dialog.dismiss();
    				}
    			} );
    			alertDialog.show();
		    }
		} );
	}


	/**
	 * Unlike notifyPost, this shows immediately on the caller's thread, so it must be called from
	 * the UI thread.
	 */
	public void notify( final String aMsgStr )
	{
		AlertDialog alertDialog;

		alertDialog = new AlertDialog.Builder( gContext ).create();
		alertDialog.setMessage( aMsgStr );

		alertDialog.setButton( AlertDialog.BUTTON_NEGATIVE, gContext.getString(R.string.cancel),
				new DialogInterface.OnClickListener()
		{
			public void onClick( DialogInterface dialog , int which )
			{

				dialog.dismiss();
			}
		} );
		alertDialog.show();
	}


	/**
	 * Same button slots and labels as notifyPost(String, CallBack): the yes label calls aCallBack
	 * and the no label dismisses, but the dialog is shown synchronously instead of being posted.
	 */
	public void notify( final String aMsgStr , final CallBack aCallBack )
	{
		AlertDialog alertDialog;
		alertDialog = new AlertDialog.Builder( gContext ).create();

		alertDialog.setMessage( aMsgStr );
		alertDialog.setButton( AlertDialog.BUTTON_POSITIVE, gContext.getString(R.string.no),
				new DialogInterface.OnClickListener()
		{
			public void onClick( DialogInterface dialog , int which )
			{
				dialog.dismiss();

			}
		} );
		alertDialog.setButton( AlertDialog.BUTTON_NEGATIVE, gContext.getString(R.string.yes),
				new DialogInterface.OnClickListener()
		{
			public void onClick( DialogInterface dialog , int which )
			{
				aCallBack.callBack("");
			}
		} );
		alertDialog.show();
	}


	public void showToast( String aMsgStr , int aDuration )
	{
		// Any duration other than Toast.LENGTH_SHORT, for example 3000, is shown as LENGTH_LONG.
		if(aDuration== Toast.LENGTH_SHORT) {
			Toast.makeText(gContext , aMsgStr ,Toast.LENGTH_SHORT ).show();
		}
		else{
			Toast.makeText( gContext , aMsgStr , Toast.LENGTH_LONG ).show();
		}

	}
	
}
