// Stand-in replacement of the xUtils3 library (org.xutils): view injection. Sets the layout named
// by @ContentView, fills @ViewInject fields and sets @Event methods as listeners, walking the
// class and its superclasses up to the framework classes; ids are looked up on the given view.
package org.xutils;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;

public final class ViewInjector {

    private static final String TAG = "x.view";

    ViewInjector() {
    }

    public void inject(Activity activity) {
        ContentView contentView = findContentView(activity.getClass());
        if (contentView != null) {
            activity.setContentView(contentView.value());
        }
        injectObject(activity, activity.getWindow().getDecorView());
    }

    public void inject(Object handler, View view) {
        injectObject(handler, view);
    }

    public View inject(Object fragment, LayoutInflater inflater, ViewGroup container) {
        ContentView contentView = findContentView(fragment.getClass());
        if (contentView == null) {
            return null;
        }
        View view = inflater.inflate(contentView.value(), container, false);
        injectObject(fragment, view);
        return view;
    }

    private static boolean isFrameworkClass(Class<?> cls) {
        String name = cls.getName();
        return name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("android.");
    }

    private static ContentView findContentView(Class<?> cls) {
        for (Class<?> c = cls; c != null && !isFrameworkClass(c); c = c.getSuperclass()) {
            ContentView contentView = c.getAnnotation(ContentView.class);
            if (contentView != null) {
                return contentView;
            }
        }
        return null;
    }

    private static View findView(View root, int id, int parentId) {
        if (root == null) {
            return null;
        }
        View parent = parentId != 0 ? root.findViewById(parentId) : null;
        return parent != null ? parent.findViewById(id) : root.findViewById(id);
    }

    private static void injectObject(Object handler, View root) {
        for (Class<?> c = handler.getClass(); c != null && !isFrameworkClass(c); c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                ViewInject inject = field.getAnnotation(ViewInject.class);
                if (inject == null || Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                View view = findView(root, inject.value(), inject.parentId());
                // A missing view only logs a warning and leaves the field as it was. xUtils throws
                // a RuntimeException for an invalid @ViewInject.
                if (view == null) {
                    Log.w(TAG, "no view for @ViewInject " + c.getName() + "." + field.getName());
                    continue;
                }
                try {
                    field.setAccessible(true);
                    field.set(handler, view);
                } catch (Exception e) {
                    throw new RuntimeException("@ViewInject " + c.getName() + "." + field.getName(), e);
                }
            }
            for (Method method : c.getDeclaredMethods()) {
                Event event = method.getAnnotation(Event.class);
                if (event == null || Modifier.isStatic(method.getModifiers())) {
                    continue;
                }
                for (int id : event.value()) {
                    View view = findView(root, id, 0);
                    if (view == null) {
                        Log.w(TAG, "no view for @Event " + c.getName() + "." + method.getName());
                        continue;
                    }
                    setListener(view, event.type(), handler, method);
                }
            }
        }
    }

    /**
     * Sets a proxy of the listener interface through the view's "set" + interface name method; each
     * listener call runs the annotated method with the listener's arguments.
     */
    private static void setListener(View view, Class<?> type, final Object handler, final Method target) {
        target.setAccessible(true);
        Object listener = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getDeclaringClass() == Object.class) {
                            switch (method.getName()) {
                                case "equals":
                                    return proxy == args[0];
                                case "hashCode":
                                    return System.identityHashCode(proxy);
                                default:
                                    return "Event:" + target.getName();
                            }
                        }
                        Class<?> rt = method.getReturnType();
                        if (method.isDefault()) {
                            // e.g. OnLongClickListener.onLongClickUseDefaultHapticFeedback: keep its answer
                            return rt == boolean.class ? Boolean.TRUE : null;
                        }
                        // Every listener call here reaches the annotated method. xUtils drops a
                        // repeated onClick or onItemClick that comes too soon after the last one.
                        Object result = null;
                        int n = target.getParameterTypes().length;
                        try {
                            if (n == 0) {
                                result = target.invoke(handler);
                            } else if (args != null && n == args.length) {
                                result = target.invoke(handler, args);
                            }
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                        if (rt == boolean.class) {
                            return result instanceof Boolean ? result : Boolean.FALSE;
                        }
                        return rt == void.class ? null : result;
                    }
                });
        String setterName = "set" + type.getSimpleName();
        try {
            Method setter = findSetter(view.getClass(), setterName, type);
            setter.invoke(view, listener);
        } catch (Exception e) {
            throw new RuntimeException("@Event " + target.getName() + ": " + setterName, e);
        }
    }

    private static Method findSetter(Class<?> viewClass, String name, Class<?> type) throws NoSuchMethodException {
        for (Method m : viewClass.getMethods()) {
            Class<?>[] ps = m.getParameterTypes();
            if (m.getName().equals(name) && ps.length == 1 && ps[0].isAssignableFrom(type)) {
                return m;
            }
        }
        throw new NoSuchMethodException(viewClass.getName() + "." + name);
    }
}
