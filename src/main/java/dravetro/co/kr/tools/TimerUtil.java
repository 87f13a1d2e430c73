/*
 * Runs TimerCallback.doTask on a java.util.Timer background thread in one of three modes chosen by
 * giType. Constructors that omit the type get STARTNOW (0), and those that omit the delay keep
 * 2000 ms. startTimer cancels any existing timer and creates a new one, because a cancelled Timer
 * cannot be rescheduled; stopTimer only cancels.
 */
package dravetro.co.kr.tools;

import java.util.Timer;
import java.util.TimerTask;

public class TimerUtil
{
	private Timer			gTimer							= null;

	private long 			glTime							= 10000;
	private long 			glDelayTime						= 2000;

	private TimerCallback	gCallback						= null;

	private int				giType							= 0;
	public final static int	STARTNOW						=	0;
	public final static int	ONLYONE							=	1;
	public final static int	STARTLATER						=	2;


	public interface TimerCallback
	{
		void doTask();
	}




	public TimerUtil( int aType , int aDelayTime , long aTime , TimerCallback aCallback )
	{

		gCallback 				= aCallback;
		glTime 						= aTime;
		giType 						= aType;
		glDelayTime 				= aDelayTime;
	}




	public TimerUtil( int aType , long aTime , TimerCallback aCallback )
	{

		gCallback 				= aCallback;
		glTime 						= aTime;
		giType 						= aType;
	}




	public TimerUtil( long aTime , TimerCallback aCallback )
	{

		gCallback 				= aCallback;
		glTime 						= aTime;


	}




	//타이머시작함수 == > 스타트 나우 , 한번 , 이후 시작 으로 모드를 분류한다.
	public void startTimer()
	{
		if( gTimer != null )
			gTimer.cancel();

		// Fires immediately, then every glTime ms. A giType outside the three constants schedules
		// nothing, and the previous timer has already been cancelled.
		if( giType == STARTNOW )
		{
			gTimer = new Timer();

			gTimer.schedule(
					new TimerTask(){
						@Override public void run(){

							gCallback.doTask();

						}
					} , 0 , glTime
			);
		}

		else if( giType == ONLYONE )
		{
			// Fires once, glTime ms after start.
			gTimer = new Timer();

			gTimer.schedule(
					new TimerTask(){
						@Override public void run(){

							gCallback.doTask();

						}
					} , glTime
			);
		}
		else if( giType == STARTLATER )
		{
			// The first run comes after glDelayTime, then every glTime; with 2000 and 10000 it
			// fires at 2 s, 12 s, 22 s.
			gTimer = new Timer();

			gTimer.schedule(
					new TimerTask(){
						@Override public void run(){

							gCallback.doTask();

						}
					} , glDelayTime , glTime
			);
		}
	}




	public void stopTimer()
	{
		if( gTimer != null )
			gTimer.cancel();
	}

}
