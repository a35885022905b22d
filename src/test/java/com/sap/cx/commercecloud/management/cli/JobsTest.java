/*
 * End-to-end tests that drive each command through the Spring-built CommandLine bean and check the
 * exit code, the printed output and, for config commands, the file on disk. A static block points
 * user.home at a temporary directory holding a config file with server, credentials and
 * subscription S1, and every test shares that file and the Spring context. Before each test a
 * MockRestServiceServer is bound to the RestTemplate inside each of the three API beans, so
 * requests must arrive in the order they were expected. run() swaps the system streams for buffers
 * around each command.
 */
package com.sap.cx.commercecloud.management.cli;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.content;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.header;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.method;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withNoContent;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withStatus;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import com.sap.cx.commercecloud.management.cli.api.ApiClientService;
import com.sap.cx.commercecloud.management.cli.main.Main;
import com.sap.cx.commercecloud.management.openapi.ApiClient;
import com.sap.cx.commercecloud.management.openapi.api.BuildApi;
import com.sap.cx.commercecloud.management.openapi.api.DeploymentApi;
import com.sap.cx.commercecloud.management.openapi.api.ServicePropertiesApi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.test.web.client.ResponseActions;
import org.springframework.web.client.RestTemplate;

import picocli.CommandLine;

/**
 * One test a job, run through the Spring context and the CommandLine bean as Main runs them, with
 * the API answered by MockRestServiceServer and the config file in a temporary home directory.
 */
@SpringBootTest(classes = Main.class, args = "--version")
class JobsTest {

    /**
     * Base URL written to the config file as cpapi-server; every expected request URI starts with
     * it, so a client pointing elsewhere fails the match.
     */
    private static final String SERVER = "http://api.test/v2";
    private static final MediaType JSON = MediaType.APPLICATION_JSON;
    private static final Path CONFIG;

    static {
        // Runs once, when the class is initialized, writing the three keys the commands fall back
        // on; the file outlives each test, so a test that changes a key must put it back. A failed
        // write surfaces as an UncheckedIOException, since a static initializer cannot throw a
        // checked exception.
        try {
            Path home = Files.createTempDirectory("sapccm-home");
            System.setProperty("user.home", home.toString());
            CONFIG = home.resolve(".config/sapccm/config.properties");
            Files.createDirectories(CONFIG.getParent());
            Files.writeString(CONFIG, "cpapi-server=" + SERVER + "\nauth-credentials=tok\nsubscription-code=S1\n");
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /**
     * Result of one command: picocli's exit code and everything written to standard output and
     * standard error while it ran.
     */
    record Run(int code, String out, String err) {
    }

    @Autowired
    private CommandLine cmd;
    @Autowired
    private ApiClientService apiClientService;
    @Autowired
    private BuildApi buildApi;
    @Autowired
    private DeploymentApi deploymentApi;
    @Autowired
    private ServicePropertiesApi servicePropertiesApi;

    /**
     * One mock server per API bean, replaced before every test; a request nobody expected raises
     * an AssertionError at the server, and verify() checks that all expected ones were made.
     */
    private MockRestServiceServer builds;
    private MockRestServiceServer deployments;
    private MockRestServiceServer properties;

    /**
     * Rebinding for every test discards the previous test's expectations, so leftovers cannot
     * answer the next test's requests.
     */
    @BeforeEach
    void bindServers() {
        builds = server(buildApi.getApiClient());
        deployments = server(deploymentApi.getApiClient());
        properties = server(servicePropertiesApi.getApiClient());
    }

    /**
     * Reaches the private restTemplate field of the generated ApiClient by reflection; bindTo
     * swaps that template's request factory, so the real client code still builds each request and
     * only the network is replaced.
     */
    private static MockRestServiceServer server(ApiClient client) {
        return MockRestServiceServer.bindTo((RestTemplate) ReflectionTestUtils.getField(client, "restTemplate")).build();
    }

    /**
     * Each request must match the full URI, including any query string, the method, and the bearer
     * token taken from auth-credentials=tok in the config; callers can add body checks before
     * andRespond.
     */
    private static ResponseActions expect(MockRestServiceServer server, HttpMethod httpMethod, String path) {
        return server.expect(requestTo(SERVER + path))
                .andExpect(method(httpMethod))
                .andExpect(header("Authorization", "Bearer tok"));
    }

    /**
     * Captures both channels: ConsoleWriter looks up System.out and System.err for each line, and
     * picocli writes usage and errors to the writers set here, so both land in the buffers. The
     * finally block restores the real streams even when execute throws.
     */
    private Run run(String... args) {
        PrintStream systemOut = System.out;
        PrintStream systemErr = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
        // Wrapped after the swap, so picocli's help and error text goes to this run's buffers.
        cmd.setOut(new PrintWriter(System.out, true));
        cmd.setErr(new PrintWriter(System.err, true));
        // A new strategy, as picocli's RunLast sends output back to the streams it was created with.
        cmd.setExecutionStrategy(new CommandLine.RunLast());
        try {
            int code = cmd.execute(args);
            return new Run(code, out.toString(), err.toString());
        } finally {
            System.setOut(systemOut);
            System.setErr(systemErr);
        }
    }

    @Test
    void configSetWritesTheKey() throws IOException {
        // Besides the new key, the file must still hold subscription-code=S1, so a write replaces
        // one key without dropping the others.
        assertThat(run("config", "set", "output", "json").code()).isZero();
        assertThat(Files.readString(CONFIG)).contains("output=json").contains("subscription-code=S1");
    }

    @Test
    void configShowPrintsTheValue() {
        // Only the value is printed, followed by the platform line separator and nothing else.
        Run run = run("config", "show", "subscription-code");
        assertThat(run.code()).isZero();
        assertThat(run.out()).isEqualTo("S1" + System.lineSeparator());
    }

    @Test
    void configListPrintsEveryKey() {
        // Each key is printed as key - value.
        Run run = run("config", "list");
        assertThat(run.out()).contains("subscription-code - S1", "cpapi-server - " + SERVER, "auth-credentials - tok");
    }

    @Test
    void configDeleteRemovesTheKey() throws IOException {
        // Sets a scratch key first, so delete removes a key that exists without touching the
        // shared ones.
        run("config", "set", "scratch", "1");
        assertThat(run("config", "delete", "scratch").code()).isZero();
        assertThat(Files.readString(CONFIG)).doesNotContain("scratch").contains("subscription-code=S1");
    }

    @Test
    void subscriptionCodeDefaultsToTheConfigKey() {
        // No --subscription-code is passed below, so S1 in the path can only come from the
        // subscription-code key in the config file.
        expect(deployments, HttpMethod.GET, "/subscriptions/S1/deployments/D1")
                .andRespond(withSuccess("{\"code\":\"D1\",\"status\":\"DEPLOYED\"}", JSON));
        assertThat(run("deployment", "show", "--deployment-code", "D1").code()).isZero();
        deployments.verify();
    }

    @Test
    void serverAndCredentialsComeFromTheConfig() {
        // Changes both keys in the shared file, then builds a fresh client through
        // ApiClientService rather than using the command beans, whose clients the mock servers are
        // bound to.
        run("config", "set", "cpapi-server", "http://other.test/v2");
        run("config", "set", "auth-credentials", "t2");
        // The finally block puts back the original server and token, since the later tests expect
        // requests to SERVER with Bearer tok.
        try {
            ApiClient client = apiClientService.create();
            MockRestServiceServer other = server(client);
            other.expect(requestTo("http://other.test/v2/subscriptions/S1/builds/B1"))
                    .andExpect(header("Authorization", "Bearer t2"))
                    .andRespond(withSuccess("{\"code\":\"B1\"}", JSON));
            // Calls BuildApi directly on the new client, so the check covers only the URL and
            // header that create() took from the changed config.
            assertThat(new BuildApi(client).getBuild("S1", "B1").getCode()).isEqualTo("B1");
            other.verify();
        } finally {
            run("config", "set", "cpapi-server", SERVER);
            run("config", "set", "auth-credentials", "tok");
        }
    }

    @Test
    void buildListShowsATableOrSaysThereIsNone() {
        // Two identical expectations are answered in order: the first run gets an empty list, the
        // second gets two builds.
        expect(builds, HttpMethod.GET, "/subscriptions/S2/builds").andRespond(withSuccess("{\"value\":[]}", JSON));
        expect(builds, HttpMethod.GET, "/subscriptions/S2/builds").andRespond(withSuccess(
                "{\"value\":[{\"code\":\"B1\",\"name\":\"first\",\"status\":\"SUCCESS\"},{\"code\":\"B2\",\"status\":\"FAIL\"}]}", JSON));

        assertThat(run("build", "list", "--subscription-code", "S2").out()).contains("No builds found for subscription.");
        Run run = run("build", "list", "--subscription-code", "S2");
        assertThat(run.code()).isZero();
        // The table pads each column but the last to its widest cell plus two spaces: CODE is 4
        // wide against B1, so B1 is followed by 4 spaces; NAME is 4 against first at 5, so the
        // header has 3 spaces before BRANCH.
        assertThat(run.out()).contains("CODE  NAME   BRANCH", "B1    first", "SUCCESS", "B2", "FAIL");
        builds.verify();
    }

    @Test
    void buildShowPrintsOneRow() {
        expect(builds, HttpMethod.GET, "/subscriptions/S1/builds/B1")
                .andRespond(withSuccess("{\"code\":\"B1\",\"branch\":\"main\",\"buildVersion\":\"v7\"}", JSON));
        Run run = run("build", "show", "--build-code", "B1");
        assertThat(run.code()).isZero();
        // The data row is at index 1, right after the header.
        assertThat(run.out().lines()).hasSize(3).element(1).asString().contains("B1", "main", "v7");
    }

    @Test
    void buildCreateWaitsForSuccessOrExitsElevenOnFailure() {
        // Expectations run in order across both commands: the first create posts the checked body,
        // sees BUILDING, reads progress once at SUCCESS 100%, then reads the final status; the
        // second create posts again and reads FAIL.
        expect(builds, HttpMethod.POST, "/subscriptions/S1/builds")
                .andExpect(content().json("{\"name\":\"n\",\"branch\":\"main\",\"applicationCode\":\"app\"}"))
                .andRespond(withSuccess("{\"code\":\"B1\"}", JSON));
        expect(builds, HttpMethod.GET, "/subscriptions/S1/builds/B1").andRespond(withSuccess("{\"status\":\"BUILDING\"}", JSON));
        expect(builds, HttpMethod.GET, "/subscriptions/S1/builds/B1/progress").andRespond(withSuccess(
                "{\"buildStatus\":\"SUCCESS\",\"percentage\":100,\"startedTasks\":"
                        + "[{\"name\":\"Compiling\",\"task\":\"compile\",\"startTimestamp\":\"2026-01-01T10:00:00Z\"}]}", JSON));
        expect(builds, HttpMethod.GET, "/subscriptions/S1/builds/B1").andRespond(withSuccess("{\"code\":\"B1\",\"status\":\"SUCCESS\"}", JSON));
        expect(builds, HttpMethod.POST, "/subscriptions/S1/builds").andRespond(withSuccess("{\"code\":\"B2\"}", JSON));
        expect(builds, HttpMethod.GET, "/subscriptions/S1/builds/B2").andRespond(withSuccess("{\"code\":\"B2\",\"status\":\"FAIL\"}", JSON));

        Run run = run("build", "create", "--name", "n", "--branch", "main", "--application-code", "app");
        assertThat(run.code()).isZero();
        // The printed start time drops the zero seconds, as OffsetDateTime.toString does.
        assertThat(run.out()).contains("> Task 'Compiling (compile)' started at '2026-01-01T10:00Z'", "Progress: 100%", "SUCCESS");
        // The second create passes --no-wait and no --application-code, yet verify() still needs
        // its status read; the FAIL status gives exit code 11.
        assertThat(run("build", "create", "--name", "n", "--branch", "x", "--no-wait").code()).isEqualTo(11);
        builds.verify();
    }

    @Test
    void buildLogsSavesTheArchive(@TempDir Path directory) throws IOException {
        // Arbitrary bytes served as application/zip; the saved file must equal them byte for byte.
        byte[] archive = { 'P', 'K', 3, 4, 1, 2 };
        expect(builds, HttpMethod.GET, "/subscriptions/S1/builds/B1/logs")
                .andRespond(withSuccess(archive, MediaType.parseMediaType("application/zip")));
        Path file = directory.resolve("logs.zip");

        Run run = run("build", "logs", "--build-code", "B1", "--file-path", file.toString());
        assertThat(run.code()).isZero();
        assertThat(run.out()).contains("Logs file is saved to " + file);
        assertThat(Files.readAllBytes(file)).isEqualTo(archive);
    }

    @Test
    void deploymentListFiltersByBuildOrSaysThereIsNone() {
        // With --build-code the request carries buildCode=B1 as a query parameter; requestTo
        // compares the whole URI, so the second request, made without the option, must carry no
        // query at all.
        expect(deployments, HttpMethod.GET, "/subscriptions/S1/deployments?buildCode=B1")
                .andRespond(withSuccess("{\"value\":[{\"code\":\"D1\",\"buildCode\":\"B1\",\"cancellationFailed\":false}]}", JSON));
        expect(deployments, HttpMethod.GET, "/subscriptions/S1/deployments").andRespond(withSuccess("{\"value\":[]}", JSON));

        Run run = run("deployment", "list", "--build-code", "B1");
        assertThat(run.code()).isZero();
        // The CANCEL FAILED column shows the cancellationFailed field as false.
        assertThat(run.out()).contains("CANCEL FAILED", "D1", "B1", "false");
        // An empty value list prints the none-found message instead of a table.
        assertThat(run("deployment", "list").out()).contains("No deployments found for subscription and build.");
        deployments.verify();
    }

    @Test
    void deploymentShowPrintsOneRow() {
        expect(deployments, HttpMethod.GET, "/subscriptions/S2/deployments/D1").andRespond(withSuccess(
                "{\"code\":\"D1\",\"environmentCode\":\"d1\",\"createdTimestamp\":\"2026-01-01T10:00:00Z\"}", JSON));
        // --subscription-code S2 overrides the S1 key from the config file.
        Run run = run("deployment", "show", "--deployment-code", "D1", "--subscription-code", "S2");
        assertThat(run.out().lines()).hasSize(3).element(1).asString().contains("D1", "2026-01-01T10:00Z", "d1");
    }

    @Test
    void deploymentCreateWaitsForTheStagesOrExitsElevenOnFailure() {
        String request = "{\"buildCode\":\"B1\",\"environmentCode\":\"d1\",\"databaseUpdateMode\":\"UPDATE\",\"strategy\":\"ROLLING_UPDATE\"}";
        expect(deployments, HttpMethod.POST, "/subscriptions/S1/deployments")
                .andExpect(content().json(request))
                .andRespond(withSuccess("{\"code\":\"D1\"}", JSON));
        expect(deployments, HttpMethod.GET, "/subscriptions/S1/deployments/D1").andRespond(withSuccess("{\"status\":\"DEPLOYING\"}", JSON));
        expect(deployments, HttpMethod.GET, "/subscriptions/S1/deployments/D1/progress").andRespond(withSuccess(
                "{\"deploymentStatus\":\"DEPLOYED\",\"percentage\":100,\"stages\":[{\"type\":\"DEPLOY\",\"status\":\"DONE\","
                        + "\"endTimestamp\":\"2026-01-01T10:00:00Z\",\"steps\":[{\"name\":\"Start\",\"status\":\"DONE\","
                        + "\"endTimestamp\":\"2026-01-01T10:00:00Z\"}]}]}", JSON));
        expect(deployments, HttpMethod.GET, "/subscriptions/S1/deployments/D1").andRespond(withSuccess("{\"code\":\"D1\",\"status\":\"DEPLOYED\"}", JSON));
        expect(deployments, HttpMethod.POST, "/subscriptions/S1/deployments").andRespond(withSuccess("{\"code\":\"D2\"}", JSON));
        expect(deployments, HttpMethod.GET, "/subscriptions/S1/deployments/D2").andRespond(withSuccess("{\"code\":\"D2\",\"status\":\"FAIL\"}", JSON));

        Run run = run("deployment", "create", "--build-code", "B1", "--environment-code", "d1",
                "--database-update-mode", "UPDATE", "--strategy", "ROLLING_UPDATE");
        assertThat(run.code()).isZero();
        // Stage lines start with "> ", step lines are indented by two more spaces, and this
        // progress label has a space before the colon, unlike the build's.
        assertThat(run.out()).contains("> Stage 'DEPLOY' finished at (2026-01-01T10:00Z).",
                "  > Step 'Start' finished at (2026-01-01T10:00Z).", "Progress : 100%", "has completed", "DEPLOYED");
        // The second deployment reads FAIL right after creation and exits with 11.
        assertThat(run("deployment", "create", "--build-code", "B1", "--environment-code", "d1",
                "--database-update-mode", "NONE", "--strategy", "RECREATE", "--no-wait").code()).isEqualTo(11);
        deployments.verify();
    }

    @Test
    void deploymentCancelSendsTheRollbackChoice() {
        // The option value false is sent as a JSON boolean; withNoContent answers with an empty
        // body, after which the command still prints its confirmation.
        expect(deployments, HttpMethod.POST, "/subscriptions/S1/deployments/D1/cancellation")
                .andExpect(content().json("{\"rollbackDatabase\":false}"))
                .andRespond(withNoContent());
        Run run = run("deployment", "cancel", "--deployment-code", "D1", "--rollback-database", "false");
        assertThat(run.code()).isZero();
        assertThat(run.out()).contains("The deployment with code 'D1' has been cancelled.");
        deployments.verify();
    }

    @Test
    void deploymentCancelOptionsShowsTheRestoreTimestamp() {
        expect(deployments, HttpMethod.GET, "/subscriptions/S1/deployments/D1/cancellationoptions")
                .andRespond(withSuccess("{\"databaseRollbackRestoreTimestamp\":\"2026-01-01T10:00:00Z\"}", JSON));
        Run run = run("deployment", "cancel-options", "--deployment-code", "D1");
        // Exact output: the header, the timestamp without zero seconds, then an empty line after
        // the table.
        assertThat(run.out()).isEqualTo(String.format("DATABASE-ROLLBACK-RESTORE-TIMESTAMP%n2026-01-01T10:00Z%n%n"));
    }

    @Test
    void servicePropertiesGetShowsKeyAndValue() {
        expect(properties, HttpMethod.GET, "/subscriptions/S1/environments/d1/services/api/properties/initialpassword")
                .andRespond(withSuccess("{\"key\":\"initialpassword\",\"value\":\"secret\"}", JSON));
        Run run = run("service-properties", "get", "--environment-code", "d1", "--service-code", "api",
                "--property-service-code", "initialpassword");
        assertThat(run.code()).isZero();
        // Each header column is padded to its widest cell plus two: SUBSCRIPTION is 12 wide, so S1
        // is followed by 10 + 2 = 12 spaces.
        assertThat(run.out()).contains("SUBSCRIPTION  ENVIRONMENT  SERVICE  PROPERTY", "S1            d1           api      initialpassword",
                "VALUE", "secret");
    }

    @Test
    void servicePropertiesPutSendsTheValueWithLineBreaks() {
        // The expected JSON value holds the escape for a real line break, while the option below
        // passes a literal backslash followed by n; the command must turn that two-character
        // sequence into a line break before sending.
        String body = "{\"key\":\"customer-properties\",\"value\":\"a=1\\nb=2\"}";
        expect(properties, HttpMethod.PUT, "/subscriptions/S1/environments/d1/services/api/properties/customer-properties")
                .andExpect(content().json(body))
                .andRespond(withSuccess(body, JSON));
        Run run = run("service-properties", "put", "--environment-code", "d1", "--service-code", "api",
                "--property-service-code", "customer-properties", "--property-service-value", "a=1\\nb=2");
        assertThat(run.code()).isZero();
        // The returned value is printed with its break as the platform line separator, which %n
        // stands for.
        assertThat(run.out()).contains(String.format("a=1%nb=2"));
        properties.verify();
    }

    @Test
    void blankOptionValuesAreRejectedBeforeAnyCall() {
        // An empty --build-code fails validation with exit code 2 and the listed message on
        // standard error.
        Run run = run("build", "show", "--build-code", "");
        assertThat(run.code()).isEqualTo(2);
        assertThat(run.err()).contains("Validation failed for the following values:", "<buildCode>: Should not be empty");
        // No request is expected on builds, so any call the command made would fail at the mock
        // server.
        builds.verify();
    }

    @Test
    void apiErrorsPrintTheErrorBody() {
        // A 404 with a JSON error body; the command prints its title and detail, one line each, on
        // standard error and exits with 10.
        expect(builds, HttpMethod.GET, "/subscriptions/S1/builds/B9").andRespond(withStatus(HttpStatus.NOT_FOUND)
                .contentType(JSON).body("{\"title\":\"Not found\",\"detail\":\"No build B9\",\"status\":404}"));
        Run run = run("build", "show", "--build-code", "B9");
        assertThat(run.code()).isEqualTo(10);
        assertThat(run.err()).isEqualTo(String.format("Not found%nNo build B9%n"));
    }

    @Test
    void groupsShowTheirUsage() {
        // A group with no subcommand runs AbstractParentCommand.run, whose ParameterException
        // makes picocli print the message and the group's usage on standard error and return 2.
        Run group = run("deployment");
        assertThat(group.code()).isEqualTo(2);
        assertThat(group.err()).contains("Missing required subcommand", "Usage: sapccm deployment", "cancel-options");
        // --help comes from the standard help options on the parent command; picocli prints the
        // root usage, listing each group, on standard output and returns 0.
        Run help = run("--help");
        assertThat(help.code()).isZero();
        assertThat(help.out()).contains("Usage: sapccm", "config", "build", "deployment", "service-properties");
    }
}
