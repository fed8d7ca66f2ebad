package ru.torteza.app;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

import ru.torteza.system.util.ThreadUtil;

public class Commander {
    /**
     * Shared by the listener and shutdown(), so both sides always agree on it.
     */
    private static final int port =10555;
    private static final String cmdStop = "stop";

    private Application application;
    private ServerSocket serverSocket;
    private Logger log;

    public Commander(Application application) throws ApplicationException {

        this.application = application;
        log = Logger.getLogger("start");
        // With additivity off, messages go only to appenders attached to the "start" logger, not
        // to the root logger's.
        log.setAdditivity(false);

        try {
            serverSocket = new ServerSocket(port, 0, InetAddress.getByName("127.0.0.1"));
            Thread th = new Thread(new SocketListener(), "NetworkCommandListener");
            // As a daemon, this thread does not hold the JVM open once the non-daemon threads
            // finish.
            th.setDaemon(true);
            th.start();
        } catch (IOException ex) {
            throw new ApplicationException("Не могу подключится к "+ port +" порту, " + ex.getMessage());
        }
    }

    private class SocketListener implements Runnable{

        @Override
        public void run() {
           log.info("Start thread");

           while(!Thread.currentThread().isInterrupted())
           {
                Socket socket = null;
                try{
                   log.info("Ожидаю соединение");
                   socket = serverSocket.accept();
                   log.info("Соединение установлено");

                   // A client that connects and sends nothing makes readLine throw after 10
                   // seconds; the timeout is logged and the loop moves on to the next connection.
                   socket.setSoTimeout(10000);

                   BufferedReader br =  new BufferedReader(new InputStreamReader(socket.getInputStream()));
                   BufferedWriter bw =  new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));


                   String cmd = br.readLine();

                   // readLine returns null when the client closes the connection without sending a
                   // line.
                   if(cmd != null){
                       if(cmd.equals(cmdStop))
                       {
                           bw.write("Stoping application");
                           bw.flush();
                           log.info("Получена комманда останова приложения");
                           // application is null when Main runs the device scan; the stop is then
                           // acknowledged but nothing is stopped.
                           if(application!=null)
                                application.stop();
                       }
                       else{
                           log.error("Получена неизвестная комманда: "+ cmd);
                       }
                   }else{
                       log.error("Ошибка при чтении данных");
                   }
                }catch (Exception ex)
                {
                    log.error(ex);
                }finally {
                    if(socket != null)
                    {
                        try{
                           socket.close();
                        }catch (Exception ex){}
                    }
                }

               ThreadUtil.sleep(1000);
           }

           try{
               serverSocket.close();
           }catch (Exception ex){
                log.error(ex, ex);
           }

           log.info("Stop thread");
        }
    }

    public static void shutdown() throws ApplicationException {
        Socket socket = null;

        try{
            socket = new Socket("127.0.0.1",port);
            BufferedWriter bw =  new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
            // The newline ends the line that the listener's readLine is waiting for.
            bw.write(cmdStop+"\n");
            bw.flush();

        }catch (IOException ex){
            throw new ApplicationException(ex.getMessage());
        }finally {
            if(socket != null)
            {
                try{
                    socket.close();
                }catch (Exception ex){}
            }
        }


    }



}
