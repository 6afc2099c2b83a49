/*
 * Runs JavaScript through Rhino in one shell Global scope that lives as long as the executor. The
 * constructor enters a context, initialises the Global with the custom factory, binds each map
 * entry as a global variable, then exits. execute enters a new context, evaluates the script into
 * that same scope and calls the named top-level function with no arguments, exiting in finally.
 * Because the scope persists, names defined by earlier scripts stay visible to later ones.
 */
package quararix.olap.script;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.tools.shell.Global;
import org.mozilla.javascript.tools.shell.ShellContextFactory;

public class ScriptExecutor {
    private final Global global = new Global();
    /**
     * Reports feature index 13 as enabled and leaves every other index to the shell factory.
     */
    private ContextFactory contextFactory = new ShellContextFactory() {
        @Override
        protected boolean hasFeature(Context cx, int featureIndex) {
            if (featureIndex == 13) {
                return true;
            }
            return super.hasFeature(cx, featureIndex);
        }
    };
    /**
     * Valid only between enterContext and exit inside execute, and compileScript relies on it
     * being set there.
     */
    private Context cx;

    public ScriptExecutor(Map<String, Object> paramMap) {
        contextFactory.enterContext();
        try {
            global.init(contextFactory);
            initGlobalParam(paramMap);
        } finally {
            Context.exit();
        }
    }

    /**
     * 添加全局变量
     *
     * @param paramMap
     */
    private void initGlobalParam(Map<String, Object> paramMap) {
        Set<String> keySet = paramMap.keySet();
        Iterator<String> it = keySet.iterator();
        while (it.hasNext()) {
            String key = it.next();
            // Each Java value is wrapped for JavaScript with the global scope and stored under its
            // map key.
            Object jsObject = Context.javaToJS(paramMap.get(key), global);
            ScriptableObject.putProperty(global, key, jsObject);
        }
    }

    /**
     * 编译执行Script
     *
     * @param script
     */
    private void compileScript(String script) {
        cx.evaluateString(global, script, "script", 1, null);
    }

    public void execute(String script, String executeFunctionName) {
        cx = contextFactory.enterContext();
        try {
            compileScript(script);
            // A name that is undefined, or not bound to a function, makes this cast throw.
            Function executeFunction = (Function) global.get(executeFunctionName,
                    global);
            // The function serves as the scope argument and global as this.
            executeFunction.call(Context.getCurrentContext(), executeFunction,
                    global, new Object[]{});
        } finally {
            Context.exit();
        }
    }

}
