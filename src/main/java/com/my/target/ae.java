package com.my.target;

import android.content.Context;

/**
 * Ties the base class b to af for parsing, ag for the check after parsing, and e.
 */
public final class ae extends com.my.target.b {
    private final dd section;

    @Override
    protected cv b(Context context) {
        return h(context);
    }

    public static com.my.target.b<dd> a(com.my.target.a config) {
        return new ae(config, null);
    }

    public static com.my.target.b<dd> a(dd section, com.my.target.a config) {
        return new ae(config, section);
    }

    private ae(com.my.target.a config, dd section) {
        super(new b(), config);
        this.section = section;
    }

    /**
     * A given section is passed through a(section, context); without one, the base class
     * b(context) is used.
     */
    protected dd h(Context context) {
        if (section != null) {
            return (dd) a(section, context);
        }
        return (dd) super.b(context);
    }

    static class b implements com.my.target.b.a<dd> {

        private b() {
        }

        @Override
        public c<dd> b() {
            return af.f();
        }

        @Override
        public d<dd> c() {
            return ag.n();
        }

        @Override
        public e d() {
            return e.e();
        }

        @Override
        public boolean a() {
            return false;
        }
    }

    public interface a extends com.my.target.b.b_2 {
    }
}
