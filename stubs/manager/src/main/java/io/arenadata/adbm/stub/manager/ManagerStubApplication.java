// Stand-in for the backup manager (not part of the agent); see the class comment below.
package io.arenadata.adbm.stub.manager;

import java.util.Arrays;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.netflix.eureka.server.EnableEurekaServer;

/**
 * Stand-in for the backup manager. {@code server} (default): Eureka registry plus AdbmManagerService;
 * {@code call <rpcName> '<json>' [agentHost:port] [replyTo]}: sends one AdbmAgentService RPC and exits.
 */
@EnableEurekaServer
@SpringBootApplication
public class ManagerStubApplication {

    public static void main(String[] args) {
        if (args.length > 0 && "call".equals(args[0])) {
            System.exit(AgentCall.run(Arrays.copyOfRange(args, 1, args.length)));
        }
        String[] rest = args.length > 0 && "server".equals(args[0]) ? Arrays.copyOfRange(args, 1, args.length) : args;
        SpringApplication.run(ManagerStubApplication.class, rest);
    }
}
