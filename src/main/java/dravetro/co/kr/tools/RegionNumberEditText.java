/*
 * An EditText that keeps its integer content inside a bound range and caches the last parsed
 * value. Every constructor installs the same TextWatcher. setRegion switches input to numeric and
 * stores the bounds. On each text change the watcher parses the whole text, writes the nearer
 * bound back when the value is out of range, and stores the result in gValue for getInt.
 */
package dravetro.co.kr.tools;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

public class RegionNumberEditText extends EditText
{

	private int gMax;
	private int gMin;

	private int gValue;


	public RegionNumberEditText( Context context )
	{
		super( context );


		setTextWatcher();
	}




	public RegionNumberEditText( Context context , AttributeSet attrs )
	{
		super( context , attrs );

		setTextWatcher();
	}




	public RegionNumberEditText( Context context , AttributeSet attrs , int defStyle )
	{
		super( context , attrs , defStyle );


		setTextWatcher();
	}




	/**
	 * The bounds are passed max first, then min.
	 */
	public void setRegion( int aMax , int aMin )
	{
		setInputType( InputType.TYPE_CLASS_NUMBER );

		this.gMax = aMax;
		this.gMin = aMin;
	}




	/**
	 * Returns the last value the watcher parsed; empty or non-numeric text leaves the previous
	 * value in place.
	 */
	public int getInt()
	{

		return gValue;
	}




	/**
	 * Goes through setText, so the watcher clamps it: with a range of 1..10, setInt(50) shows "10"
	 * and getInt returns 10.
	 */
	public void setInt( int aValue )
	{

		this.setText( String.valueOf( aValue ) );
	}




	public void setTextWatcher()
	{
		addTextChangedListener( new TextWatcher()
		{
			@Override public void onTextChanged( CharSequence s , int start , int before , int count )
			{

				// A -1 in either bound disables clamping; both bounds start at 0 until setRegion
				// is called.
				if( start >= 0 && gMin != -1 && gMax != -1 )
				{
					try
					{
						int		value 				= 0;
						String	change_str			= null;
						value 					= Integer.parseInt( s.toString() );


						if( value > gMax )
						{
							value 					= gMax;
							change_str 				= String.valueOf( gMax );

							// setText re-enters onTextChanged with the clamped text, which parses
							// in range and stores gValue; moving the cursor to the end keeps
							// further typing appended.
							RegionNumberEditText.this.setText( change_str );
							try
							{
								RegionNumberEditText.this.setSelection( change_str.length() );
							}
							catch( Exception e )
							{
								e.printStackTrace();
							}
						}
						else if( value < gMin )
						{

							value 					= gMin;
							change_str 				= String.valueOf( gMin );

							RegionNumberEditText.this.setText( change_str );
							try
							{
								RegionNumberEditText.this.setSelection( change_str.length() );
							}
							catch( Exception e )
							{
								e.printStackTrace();
							}
						}


						if( s != null )
						gValue 					= value;
					}
					catch( NumberFormatException e )
					{

					}
				}
			}




			@Override public void beforeTextChanged( CharSequence s , int start , int count , int after )
			{

			}




			@Override public void afterTextChanged( Editable s )
			{

			}
		} );
	}
}
