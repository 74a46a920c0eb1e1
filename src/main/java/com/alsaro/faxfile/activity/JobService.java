/*
 * A started Android service that uploads ranges of local files for fax jobs and records upload
 * progress. onStartCommand creates one UploadTask if none is held. clearUploadTask releases that
 * task and stops the service. processJobStatus asks CreditsAccount for the job status, and on a
 * transfer-packet result it calls sendFilePacket. sendFilePacket reads the requested byte range
 * from the file that AppPrefs maps to the file id, sends it, stores the new offset and broadcasts
 * the refresh action that JobStatus registers for.
 */
package com.alsaro.faxfile.activity;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.alsaro.faxfile.AppPrefs;
import com.alsaro.faxfile.CreditsAccount;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.Timer;

public class JobService extends Service
{
    /**
     * Reset to 0 here only when sendFilePacket reports at least one accepted packet.
     */
    public int failureCount = 0;
    /**
     * The UploadTask started by onStartCommand. While it is non-null, further start commands do
     * not create a second task.
     */
    UploadTask uploadTask = null;
    
    /**
     * Returns true once at least one packet has been accepted. It returns false when the file id
     * has no local path, the file is missing, the skip falls short, a read returns nothing, the
     * first send is rejected or an IOException occurs. Every failure path except a rejected send
     * first calls reportPacketFailure.
     */
    private boolean sendFilePacket( String fileId, long startIndex, long length )
    {
        boolean result = false;
        AppPrefs prefs = new AppPrefs( this );
        CreditsAccount account = new CreditsAccount( this );
        String localFile = prefs.getLocalFile( fileId );
        if (localFile == null)
        {
            account.reportPacketFailure( fileId, startIndex, length );
        }
        else
        {
            File mediaFile = new File( localFile );
            if (!mediaFile.exists())
            {
                account.reportPacketFailure( fileId, startIndex, length );
            }
            else
            {
                try
                {
                    FileInputStream mediaStream = new FileInputStream( mediaFile );
                    try
                    {
                        byte[] fileBytes;
                        // If skip moves fewer bytes than asked, the start lies past the end of the
                        // file or the stream could not advance, so the packet is reported as
                        // failed.
                        if (startIndex > 0)
                        {
                            long skipped = mediaStream.skip( startIndex );
                            if (skipped != startIndex)
                            {
                                account.reportPacketFailure( fileId, startIndex, length );
                                return result;
                            }
                        }
                        // The 10-second budget is checked only before each packet, so a packet
                        // that starts just before the limit still completes.
                        long beganAt = new Date().getTime();
                        // keep sending packets for at most 10 seconds
                        while (new Date().getTime() - beganAt < 1000 * 10)
                        {
                            // The buffer is capped by the requested length, the bytes left in the
                            // file and the int range. For example, a 5000-byte file with start
                            // 4096 and length 2048 gives remaining 904, so the buffer is 904
                            // bytes. A start at or past the end gives a zero-length buffer, read
                            // returns 0, and the packet is reported as failed.
                            long remaining = Math.max( 0, mediaFile.length() - startIndex );
                            long bufferSize = Math.min( Math.min( length, remaining ), Integer.MAX_VALUE );
                            fileBytes = new byte[(int) bufferSize];
                            int bytesRead = mediaStream.read( fileBytes );
                            if (bytesRead <= 0)
                            {
                                Log.w( "JobService", "Read failed for " + localFile + " at " + startIndex );
                                account.reportPacketFailure( fileId, startIndex, length );
                                return false;
                            }
                            // A short read is trimmed into a new array so that sendPacket receives
                            // exactly bytesRead bytes.
                            if (bytesRead < fileBytes.length)
                            {
                                Log.w( "JobService", "Read less than requested amount (" + bytesRead + " vs " + length + ")" );
                                byte[] readBytes = new byte[bytesRead];
                                System.arraycopy( fileBytes, 0, readBytes, 0, bytesRead );
                                fileBytes = readBytes;
                            }
                            // sendPacket fills this array: index 0 is the next start offset and
                            // index 1 is the next length.
                            long[] nextPacket = new long[2];
                            // A rejected follow-on packet still returns true for the packets
                            // accepted before it.
                            if (!account.sendPacket( fileId, startIndex, bytesRead, fileBytes, nextPacket ))
                            {
                                return result;
                            }
                            result = true;
                            // Progress is stored as the end offset of the last accepted packet,
                            // and then the refresh broadcast lets an open status screen redraw.
                            prefs.setFileProgress( fileId, startIndex + bytesRead );
                            Intent intent = new Intent();
                            intent.setAction( "com.alsaro.faxfile.refresh.status" );
                            sendBroadcast( intent );
                            // The loop stops unless the next packet starts after the current one
                            // and has a positive length. This guarantees forward progress and
                            // prevents the same range from being sent again.
                            if (nextPacket[0] <= startIndex || nextPacket[1] <= 0)
                            {
                                break;
                            }
                            // The next read starts at the offset the server asked for.
                            startIndex = nextPacket[0];
                            length = nextPacket[1];
                            // The position is set through the stream's channel because the next
                            // range may not follow on from the bytes just read.
                            mediaStream.getChannel().position( startIndex );
                        }
                        result = true;
                    }
                    finally
                    {
                        mediaStream.close();
                    }
                }
                catch (IOException iex)
                {
                    Log.w( "JobService", "Failed to read file", iex );
                    // startIndex and length may already hold a later packet's values here, so the
                    // failure is reported for the packet being read when the IOException occurred.
                    account.reportPacketFailure( fileId, startIndex, length );
                    result = false;
                }
            }
        }
        return result;
    }
    
    @Override
    public IBinder onBind( Intent intent )
    {
        return null;
    }
    
    @Override
    public void onCreate()
    {
    }
    
    @Override
    public void onDestroy()
    {
    }
    
    /**
     * START_STICKY asks Android to recreate the service if it is killed. The null check keeps
     * repeated start commands from running two upload tasks at once.
     */
    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        if (uploadTask == null)
        {
            uploadTask = new UploadTask( this, this );
            uploadTask.execute( "" );
        }
        return START_STICKY;
    }
    
    /**
     * delay is in seconds. For example, a delay of 30 runs the RetryTask 30000 ms from now on a
     * new Timer, with an Intent aimed at this service.
     */
    public void scheduleRestart( int delay )
    {
        RetryTask retryTask = new RetryTask( this, new Intent( this, JobService.class ) );
        Timer timer = new Timer();
        timer.schedule( retryTask, new Date( new Date().getTime() + delay * 1000 ) );
    }
    
    /**
     * uploadTask is cleared only if the caller passes the task currently held, but stopSelf is
     * called in every case.
     */
    public void clearUploadTask( UploadTask task )
    {
        if (uploadTask == task)
        {
            uploadTask = null;
        }
        stopSelf();
    }
    
    /**
     * Returns true when checkJobStatus gives a null map, and after every transfer-packet result
     * whether or not the send succeeded. Idle, pending, billing and unrecognised results return
     * false. An idle result also clears the needtransfer flag.
     */
    public boolean processJobStatus()
    {
        CreditsAccount account = new CreditsAccount( this );
        Map<String, String> map = account.checkJobStatus();
        if (map == null)
        {
            return true;
        }
        String result = map.get( "result" );
        if (result.startsWith( "transfer idle" ))
        {
            AppPrefs prefs = new AppPrefs( this );
            prefs.setBoolean( "needtransfer", false );
            return false;
        }
        else if (result.startsWith( "job pending" ))
        {
            return false;
        }
        else if (result.startsWith( "transfer packet" ))
        {
            // get the file packet and try to send it
            String fileId = map.get( "fileid" );
            long packetStart = Long.parseLong( map.get( "packetstart" ) );
            long packetSize = Long.parseLong( map.get( "packetsize" ) );
            // The packet is sent only for a non-null file id, a non-negative start and a positive
            // size. Otherwise the method still returns true without sending.
            if (fileId != null && packetStart >= 0 && packetSize > 0)
            {
                if (sendFilePacket( fileId, packetStart, packetSize ))
                {
                    failureCount = 0;
                }
            }
            return true;
        }
        else if (result.startsWith( "billing" ))
        {
            return false;
        }
        return false;
    }
}
