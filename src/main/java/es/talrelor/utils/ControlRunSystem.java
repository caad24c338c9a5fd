package es.talrelor.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * Esta clase se encarga de hacer funcionar una clase con los canales de
 * entrada, salida y error para poder coger los datos devueltos
 *
 */
public class ControlRunSystem {

    private boolean debug;
    private String comandline;
    protected Process proceso;
    protected volatile boolean iniciado = false;
    protected BufferedReader errores;
    protected boolean hayerror = false;
    protected String lineadeerror;
    private BufferedWriter orden;
    private BufferedReader respuesta;
    private String salida = "";
    private Thread hiloerror;
    private Thread hilosalida;
    private static final Log LOG = LogFactory.getLog(ControlRunSystem.class);

    private void decir(String esto) {
        if (debug) {
            System.out.print(esto);
        }
    }

    private void decirln(String esto) {
        if (debug) {
            System.out.println(esto);
        }
    }

    private String getComandline() {
        return comandline;
    }

    public void setComandline(String comandline) {
        this.comandline = comandline;
    }

    /**
     *
     * Lanza el proceso indicado en la línea de comandos
     *
     * @throws IOException
     * @throws InterruptedException
     */
    public void ejecuta() throws IOException, InterruptedException {
        ejecuta(true);
    }

    /**
     *
     * Lanza el proceso indicado en la línea de comandos
     *
     * @param espera Si tiene que esperar o no
     * @throws IOException
     * @throws InterruptedException
     */
    public void ejecuta(Boolean espera) throws IOException, InterruptedException {

        // comandline must be set first. The whole line is split on whitespace into program and
        // arguments.
        proceso = Runtime.getRuntime().exec(this.getComandline());
        orden = new BufferedWriter(new OutputStreamWriter(proceso.getOutputStream()));
        respuesta = new BufferedReader(new InputStreamReader(proceso.getInputStream()));
        errores = new BufferedReader(new InputStreamReader(proceso.getErrorStream()));
        // This must be true before the reader threads start, because their loops end as soon as it
        // is false.
        iniciado = true;
        // Both output streams are drained on their own threads so the child does not stall on a
        // full pipe.
        this.comprobandoerror();
        this.comprobandosalida();
        // With false, the caller must call esperar later. Until then the reader threads keep
        // polling every 100 ms.
        if (espera.booleanValue()) {
            esperar();
        }
    }

    /**
     *
     * Espera a que finalice el proceso y a que se hayan leído sus salidas
     * pendientes, comprobándolo cada 100 milisegundos. Después marca el
     * proceso como no iniciado.
     *
     * @throws InterruptedException Si ha habido una interrupción
     */
    public void esperar() throws InterruptedException {
        proceso.waitFor();
        try {
            // After the process exits, this waits until neither stream reports data ready.
            while (hayerror() || haysalida()) {
                Thread.sleep(100);
            }
        } catch (IOException ex) {
            Logger.getLogger(ControlRunSystem.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Clearing this ends both reader threads' loops. Waiting for them keeps a line that one of
        // them has already taken.
        iniciado = false;
        hiloerror.join();
        hilosalida.join();
    }

    /**
     *
     * Devuelve si existe error el en line de error del proceso
     *
     * @return True si hay error, false en caso contrario
     * @throws IOException
     */
    protected boolean hayerror() throws IOException {
        return this.errores.ready();
    }

    /**
     *
     * Devuelve si hay salida pendiente de leer del proceso
     *
     * @return True si hay salida, false en caso contrario
     * @throws IOException
     */
    protected boolean haysalida() throws IOException {
        return this.respuesta.ready();
    }

    /**
     *
     * Lee la salida de error del proceso mientras está iniciado y la registra
     *
     * @throws IOException
     * @throws InterruptedException
     */
    protected void recibeerror() throws IOException, InterruptedException {
        String entra = "";
        while (iniciado) {
            if (errores.ready()) {
                entra = errores.readLine();
                if (entra == null) {
                    // A null line means end of stream. The thread logs the exception and stops.
                    throw new IOException("El proceso ha finalizado");
                } else {
                    LOG.error(entra);
                }
            } else {
                Thread.sleep(100);
            }
        }
    }

    /**
     *
     * Lee la salida del proceso mientras está iniciado y acumula las líneas
     * marcadas con @MESG@
     *
     * @throws IOException
     * @throws InterruptedException
     */
    protected void recibesalida() throws IOException, InterruptedException {
        String entra = "";
        while (iniciado) {
            if (this.respuesta.ready()) {
                entra = respuesta.readLine();
                if (entra != null && !entra.trim().isEmpty()) {
                    // Only lines starting with the marker are kept. Every occurrence is removed
                    // and lines are joined without a separator: "@MESG@ok" then "@MESG@fin" gives
                    // "okfin". Blank lines are skipped.
                    if (entra.startsWith("@MESG@")) {
                        this.salida += entra.replaceAll("@MESG@", "");
                    }

                    LOG.debug(entra);
                }
            } else {
                Thread.sleep(100);
            }
        }
    }

    /**
     *
     * Lanza un hilo aparte para comprobar fallos en el proceso
     *
     */
    protected void comprobandoerror() {
        hiloerror = new Thread() {

            @Override
            public void run() {
                try {
                    recibeerror();
                } catch (IOException ex) {
                    Logger.getLogger(ControlRunSystem.class.getName()).log(Level.SEVERE, null, ex);
                } catch (InterruptedException ex) {
                    Logger.getLogger(ControlRunSystem.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        };
        hiloerror.start();
    }

    protected void comprobandosalida() {
        hilosalida = new Thread() {

            @Override
            public void run() {
                try {
                    recibesalida();
                } catch (IOException ex) {
                    Logger.getLogger(ControlRunSystem.class.getName()).log(Level.SEVERE, null, ex);
                } catch (InterruptedException ex) {
                    Logger.getLogger(ControlRunSystem.class.getName()).log(Level.SEVERE, null, ex);
                }

            }
        };
        hilosalida.start();
    }

    /**
     * Nos dice si el recurso está ocupado o no
     *
     * @return
     */
    public boolean isIniciado() {
        // True from ejecuta until esperar finishes.
        return iniciado;
    }

    /**
     * Cierra el proceso
     */
    public void destroy() {
        // iniciado is not changed here.
        this.proceso.destroy();
    }

    public String getSalida() {
        return salida;
    }

    public void setSalida(String salida) {
        this.salida = salida;
    }
}
