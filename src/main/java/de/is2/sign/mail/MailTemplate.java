/*
 * Turns mail texts into Velocity templates and renders them. One private Velocity runtime,
 * configured and started in the constructor, serves both steps. installMailTemplate parses a text
 * into a Template bound to that runtime. renderMailTemplate merges such a template with a copy of
 * an attribute map into a string.
 */
package de.is2.sign.mail;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.RuntimeInstance;
import org.apache.velocity.runtime.log.Log4JLogChute;
import org.apache.velocity.runtime.parser.ParseException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Velocity templates for mail texts: a text with references such as $RootUrl is parsed once and
 * rendered with a map of attributes. References without a value stay in the text as written.
 */
@Component
@Scope("singleton")
public class MailTemplate {

    /**
     * Each instance has its own runtime, so its settings do not mix with any other Velocity use in
     * the application.
     */
    private final RuntimeInstance velocity = new RuntimeInstance();

    public MailTemplate() {
        // Velocity logs through the application's log4j logger instead of creating its own file.
        velocity.setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM_CLASS, Log4JLogChute.class.getName());
        velocity.setProperty(Log4JLogChute.RUNTIME_LOG_LOG4J_LOGGER, "insign");
        // init comes after both properties, because the runtime reads its log settings when it
        // starts.
        velocity.init();
    }

    /**
     * Parses the text of the reader; the name only identifies the template in error messages.
     */
    public Template installMailTemplate(StringReader reader, String name) throws ParseException {
        Template template = new Template();
        template.setName(name);
        template.setRuntimeServices(velocity);
        template.setData(velocity.parse(reader, name));
        // The steps follow the order the parsed tree needs: name, runtime and parsed data are set
        // before initDocument prepares the tree for merging.
        template.initDocument();
        return template;
    }

    public String renderMailTemplate(Template template, Map<String, Object> attributes) {
        // The whole output is collected in memory and returned as one string.
        StringWriter writer = new StringWriter();
        // a copy, so that a #set in the template does not change the caller's map
        template.merge(new VelocityContext(new HashMap<String, Object>(attributes)), writer);
        return writer.toString();
    }
}
