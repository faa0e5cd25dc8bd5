/*
 * Fixes the environment that ServerConfig.testServer() checks; with REL selected, that check
 * returns false.
 */
package taldato.dianbao.taldato.nim;

/**
 * 请在Release 版本编译前检查下面变量是不是REL ， 除非你确定需要在正式环境测试
 * 
 */

final class ServerEnvs {

    static final ServerConfig.ServerEnv SERVER = ServerConfig.ServerEnv.REL;

}
