/*
 * Names three server environments, each tagged with a one-letter code, and reports whether
 * ServerEnvs selects the test one.
 */
package taldato.dianbao.taldato.nim;

final class ServerConfig {
    public enum ServerEnv {
        TEST("t"), PRE_REL("p"), REL("r");
        String tag;

        ServerEnv(String tag) {
            this.tag = tag;
        }
    }

    public static boolean testServer() {
        return ServerEnvs.SERVER == ServerEnv.TEST;
    }
}
