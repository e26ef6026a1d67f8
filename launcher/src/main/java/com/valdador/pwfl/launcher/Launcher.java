package com.valdador.pwfl.launcher;

import java.io.File;

import org.apache.catalina.Context;
import org.apache.catalina.loader.WebappLoader;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;

/**
 * Runs the exploded web application in embedded Tomcat 10.1. Its javax.servlet classes are
 * converted to jakarta.servlet as they are loaded.
 *
 * <p>System properties: "port" (8080), "webapp" (target/pwfl), "tomcat.base" (target/tomcat);
 * the application itself reads "pwfl.data".
 */
public final class Launcher {

    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(new File(System.getProperty("tomcat.base", "target/tomcat")).getAbsolutePath());
        tomcat.setPort(Integer.getInteger("port", 8080));
        tomcat.getConnector();

        Context context = tomcat.addWebapp("", new File(System.getProperty("webapp", "target/pwfl")).getAbsolutePath());
        WebappLoader loader = new WebappLoader();
        loader.setJakartaConverter("TOMCAT");
        context.setLoader(loader);
        ((StandardJarScanner) context.getJarScanner()).setScanManifest(false);

        tomcat.start();
        tomcat.getServer().await();
    }
}
