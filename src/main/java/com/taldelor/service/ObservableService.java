/*
 * Sends one event to a set of remote voice listeners from a Runnable that services run. Each
 * message type supplies its listeners, one-time preparation and per-listener send, and the run
 * method calls them in that order.
 */
package com.taldelor.service;

import android.app.Service;
import android.os.RemoteException;

import com.taldelor.set.Globals;

public abstract class ObservableService extends Service
{
    boolean disconnected = false;
    abstract class Broadcast implements Runnable
    {
        protected abstract void sendTo(VoiceEventListener observer) throws RemoteException;
        protected abstract Iterable<VoiceEventListener> getObservers();
        protected abstract void prepare();

        /**
         * Calls prepare once before the loop, then sends to each observer in turn; a
         * RemoteException from one observer is logged and the loop goes on, so the other observers
         * still get the message.
         */
        @Override
        public final void run()
        {
            if (isDisconnected())
            {
                Globals.logWarn(this, "Ignoring message, Service is disconnected");
            }
            prepare();
            for (VoiceEventListener observer : getObservers())
            {
                try
                {
                    sendTo(observer);
                }
                catch (RemoteException e)
                {
                    Globals.logError(this, "Error while broadcasting service state", e);
                }
            }
        }
    }

    public void markDisconnected()
    {
        disconnected = true;
    }

    public boolean isDisconnected()
    {
        return disconnected;
    }
}
