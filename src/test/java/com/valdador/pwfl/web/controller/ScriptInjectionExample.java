/*
 * Exposes two endpoints. A POST injects the script file at the given path into the SYSTEM fragment
 * through WebScripts and returns the fragment id, and a DELETE withdraws the injection. Only the
 * latest ScriptInjection is kept, so a DELETE acts on the most recent POST and needs one to have
 * happened first.
 */
package com.valdador.pwfl.web.controller;

import com.valdador.pwfl.web.ui.ScriptInjection;
import com.valdador.pwfl.web.ui.UIFragment;
import com.valdador.pwfl.web.ui.WebScripts;

import lombok.RequiredArgsConstructor;

import org.springframework.core.io.FileSystemResource;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * An installation's code that injects a script into the system layout's fragment and withdraws
 * it; WebScriptsIT deploys it with the application.
 */
@RestController
@RequiredArgsConstructor
public class ScriptInjectionExample {

    private final WebScripts webScripts;
    /**
     * Replaced on every inject call; remove() acts on whatever this holds.
     */
    private ScriptInjection injection;

    @PostMapping("/example/scripts")
    public String inject(@RequestParam String file) {
        // The file parameter is a filesystem path, wrapped as a FileSystemResource.
        injection = webScripts.inject(UIFragment.SYSTEM, new FileSystemResource(file));
        return injection.getFragmentId();
    }

    @DeleteMapping("/example/scripts")
    public void remove() {
        injection.remove();
    }
}
