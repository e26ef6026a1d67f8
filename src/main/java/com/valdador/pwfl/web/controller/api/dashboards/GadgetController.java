/*
 * Lists the available gadget definitions and saves edited properties for a gadget on a regular or
 * a system dashboard. Saving resolves the user, then the dashboard, then the gadget. It copies the
 * submitted parameters except the "system" flag and lets the properties helper apply them,
 * recording problems in an Errors object tied to the gadget's plugin. The plugin's custom
 * validator runs next, and the change is persisted only when both stages succeed. The Errors
 * object comes back with status 200 whether or not anything was saved, so clients must inspect it.
 */
package com.valdador.pwfl.web.controller.api.dashboards;

import com.valdador.plugin.dashboard.Dashboard;
import com.valdador.plugin.dashboard.DashboardService;
import com.valdador.plugin.dashboard.Gadget;
import com.valdador.plugin.dashboard.SystemDashboardService;
import com.valdador.plugin.dashboard.gadget.Errors;
import com.valdador.plugin.dashboard.gadget.GadgetDefinition;
import com.valdador.plugin.dashboard.web.support.dto.GadgetDefinitionDto;
import com.valdador.plugin.framework.Plugin;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.dashboard.exception.DashboardNotFoundException;
import com.valdador.pwfl.dashboard.exception.GadgetNotFoundException;
import com.valdador.pwfl.dashboard.exception.UnauthorizedException;
import com.valdador.pwfl.dashboard.internal.SystemDashboardGadget;
import com.valdador.pwfl.dashboard.internal.gadget.GadgetDefinitionRegistry;
import com.valdador.pwfl.dashboard.internal.support.GadgetPropertiesHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class GadgetController {

    @Autowired
    private DashboardService dashboardService;
    @Autowired
    private SystemDashboardService systemDashboardService;
    @Autowired
    private GadgetDefinitionRegistry gadgetDefinitionRegistry;
    @Autowired
    private GadgetPropertiesHelper gadgetPropertiesHelper;
    @Autowired
    private UserService userService;


    @RequestMapping(value="/gadgets/definitions", method=RequestMethod.GET)
    public @ResponseBody Map<String, Object> availableGadgets() {
        List<GadgetDefinitionDto> definitions = new ArrayList<>();
        // Each registry definition becomes one DTO in the same order. An empty registry yields an
        // empty list under "records".
        List<GadgetDefinition> gadgetDefinitions = gadgetDefinitionRegistry.getAll();
        for (GadgetDefinition gadgetDefinition : gadgetDefinitions) {
            definitions.add(GadgetDefinitionDto.create(gadgetDefinition));
        }
        Map<String, Object> result = new HashMap<>();
        result.put("records", definitions);
        return result;
    }

    @RequestMapping(value="/dashboard/{dashId}/gadgets/{gadgetId}/properties", method= RequestMethod.POST)
    public @ResponseBody
    @Transactional
    ResponseEntity<Errors> saveGadgetProperties(@PathVariable String dashId, @PathVariable  String gadgetId,
                                                @RequestParam(required = false) boolean system,
                                                @RequestParam Map<String, String> properties) throws UnauthorizedException {
        // The user is loaded with the "groups" option and used for both system lookups.
        User user = userService.getUser(UserContext.current().getUser().getUserName(), "groups");
        Dashboard dashboard = system ? systemDashboardService.getSystemDashboardForUser(dashId,user) : dashboardService.getDashboard(Long.valueOf(dashId));
        // Covers either lookup returning null for an unknown id.
        if (dashboard == null) {
            throw new DashboardNotFoundException();
        }
        // A system gadget is found through the user rather than the dashboard, and a missing one
        // throws GadgetNotFoundException. A regular gadget is looked up on the resolved dashboard
        // by numeric id.
        Gadget gadget = system ?
                (Gadget) systemDashboardService.findGadgetForUser(user, gadgetId).orElseThrow(() -> new GadgetNotFoundException(gadgetId)) : dashboard.getGadget(Long.valueOf(gadgetId));
        Plugin plugin = gadget.getPlugin();
        Errors errors = new Errors(plugin);

        // The request parameter map holds every submitted parameter, including the separately
        // bound "system" flag. That flag is filtered out so it is not treated as a gadget
        // property.
        Map<String, String> propertiesToUpdate = new HashMap<>();
        properties.entrySet().stream()
                .filter(property -> !property.getKey().equals("system"))
                .forEach(entry -> propertiesToUpdate.put(entry.getKey(), entry.getValue()));
        // The helper reports failures into errors, and the checks below read them instead of
        // relying on exceptions.
        gadgetPropertiesHelper.updateGadgetProperties(gadget, propertiesToUpdate, errors);

        if (errors.isSuccess()) {
            // The custom validator runs only after the basic update succeeded, and saving requires
            // both stages to pass.
            gadgetPropertiesHelper.validatePropertiesUsingCustomValidator(plugin, gadget, errors);
            if (errors.isSuccess()) {
                // A system gadget is saved on its own after a cast to SystemDashboardGadget. A
                // regular gadget is saved by updating its whole dashboard.
                if (system) {
                    systemDashboardService.updateSystemGadgetProperties(user, (SystemDashboardGadget) gadget);
                } else {
                    dashboardService.updateDashboard(dashboard);
                }
            }
        }

        // The status is 200 even when validation failed. Success or failure is carried inside the
        // Errors body.
        return new ResponseEntity<>(errors, HttpStatus.OK);
    }
}
