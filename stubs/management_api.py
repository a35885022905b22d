#!/usr/bin/env python3
"""Stand-in for the build and deployment management REST API, for local runs of sapccm.

It serves the operations of src/main/openapi/management-api.yaml under /v2, keeps everything in
memory and moves builds and deployments forward each time their progress is read:
    python3 stubs/management_api.py --port 8080 [--token T] [--branches main,dev] [--environments d1,s1,p1]
then: config set cpapi-server http://localhost:8080/v2
"""
import argparse
import getpass
import io
import json
import re
import zipfile
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlparse

BASE = "/v2/subscriptions/(?P<sub>[^/]+)"
BUILD_TASKS = [("Preparing sources", "checkout"), ("Compiling", "compile"), ("Packaging", "package")]
DEPLOYMENT_STAGES = [("PREPARATION", ["Copy build", "Check database"]),
                     ("DEPLOYMENT", ["Update database", "Start services"]),
                     ("VERIFICATION", ["Health check"])]
START_DELAY = timedelta(seconds=2)

subscriptions = {}
counter = [0]


def now():
    return datetime.now(timezone.utc)


def stamp(moment):
    return moment.isoformat(timespec="seconds") if moment else None


def subscription(code):
    return subscriptions.setdefault(code, {"builds": {}, "deployments": {}, "properties": {}})


def next_code(prefix):
    counter[0] += 1
    return "%s%s.%d" % (prefix, now().strftime("%Y%m%d"), counter[0])


class ApiError(Exception):
    def __init__(self, status, title, detail):
        super().__init__(title)
        self.status, self.title, self.detail = status, title, detail


def find(items, code, kind):
    if code not in items:
        raise ApiError(404, "Not found", "%s with code '%s' does not exist in this subscription." % (kind, code))
    return items[code]


def started(item):
    """A scheduled build or deployment starts once the start delay after its creation is over."""
    if item["status"] == "SCHEDULED" and now() - item["created"] >= START_DELAY:
        item["status"] = item["running_status"]
    return item


def listed(items, query):
    top = int(query.pop("$top", [0])[0]) or None
    skip = int(query.pop("$skip", [0])[0])
    values = [v for v in items if all(str(v.get(k)) == vals[0] for k, vals in query.items())]
    return {"value": values[skip:][:top]}


# ---- builds -------------------------------------------------------------------------------------

def build_view(build):
    keys = ["code", "name", "branch", "status", "applicationCode", "applicationDefinitionVersion",
            "createdBy", "buildVersion"]
    view = {key: build.get(key) for key in keys}
    view["buildStartTimestamp"] = stamp(build.get("start"))
    view["buildEndTimestamp"] = stamp(build.get("end"))
    return view


def create_build(server, sub, body):
    code = next_code("")
    subscription(sub)["builds"][code] = {
        "code": code, "name": body.get("name"), "branch": body.get("branch"),
        "applicationCode": body.get("applicationCode"), "createdBy": server.user, "created": now(),
        "status": "SCHEDULED", "running_status": "BUILDING", "tasks": [], "percentage": 0, "error": None}
    return 201, {"code": code}


def build_progress(server, build):
    started(build)
    if build["status"] == "BUILDING":
        if "start" not in build:
            build["start"] = now()
        if build["branch"] not in server.branches:
            build.update(status="FAIL", end=now(), error="Branch '%s' does not exist in the repository." % build["branch"])
        elif len(build["tasks"]) < len(BUILD_TASKS):
            name, task = BUILD_TASKS[len(build["tasks"])]
            build["tasks"].append({"name": name, "task": task, "startTimestamp": stamp(now())})
            build["percentage"] = 100 * len(build["tasks"]) // (len(BUILD_TASKS) + 1)
        else:
            build.update(status="SUCCESS", end=now(), percentage=100, buildVersion="%s-%s" % (build["branch"], build["code"]))
    return {"buildStatus": build["status"], "percentage": build["percentage"],
            "startedTasks": build["tasks"], "errorMessage": build["error"]}


def build_logs(build):
    lines = ["Build %s of branch %s: %s" % (build["code"], build["branch"], build["status"])]
    lines += ["%s  %s (%s) started" % (t["startTimestamp"], t["name"], t["task"]) for t in build["tasks"]]
    if build["error"]:
        lines.append("ERROR " + build["error"])
    archive = io.BytesIO()
    with zipfile.ZipFile(archive, "w") as zip_file:
        zip_file.writestr("%s.log" % build["code"], "\n".join(lines) + "\n")
    return archive.getvalue()


# ---- deployments --------------------------------------------------------------------------------

def deployment_view(deployment):
    view = {key: value for key, value in deployment.items() if key not in ("created", "running_status", "stages", "percentage")}
    view["createdTimestamp"] = stamp(deployment["created"])
    return view


def create_deployment(server, sub, body):
    builds = subscription(sub)["builds"]
    build = builds.get(body.get("buildCode"))
    if build is None or build["status"] != "SUCCESS":
        detail = "Build '%s' %s." % (body.get("buildCode"), "does not exist" if build is None else "has status " + build["status"])
        raise ApiError(400, "Build cannot be deployed", detail + " Only a build with status SUCCESS can be deployed.")
    code = next_code("D")
    created = now()
    subscription(sub)["deployments"][code] = {
        "code": code, "createdBy": server.user, "created": created, "buildCode": build["code"],
        "environmentCode": body.get("environmentCode"), "databaseUpdateMode": body.get("databaseUpdateMode"),
        "strategy": body.get("strategy"), "scheduledTimestamp": stamp(created), "status": "SCHEDULED",
        "running_status": "DEPLOYING", "percentage": 0,
        "stages": [{"type": stage, "status": "PENDING", "endTimestamp": None,
                    "steps": [{"name": step, "status": "PENDING", "endTimestamp": None} for step in steps]}
                   for stage, steps in DEPLOYMENT_STAGES]}
    return 201, {"code": code}


def deployment_progress(server, deployment):
    """Each read finishes the running stage and starts the next one."""
    started(deployment)
    stages = deployment["stages"]
    if deployment["status"] == "DEPLOYING":
        current = next(stage for stage in stages if stage["status"] in ("PENDING", "RUNNING"))
        if current["type"] == "DEPLOYMENT" and deployment["environmentCode"] not in server.environments:
            current["steps"][0]["status"] = current["status"] = "FAIL"
            deployment.update(status="FAIL", failedTimestamp=stamp(now()))
        else:
            for step in current["steps"]:
                step.update(status="DONE", endTimestamp=stamp(now()))
            current.update(status="DONE", endTimestamp=stamp(now()))
            pending = [stage for stage in stages if stage["status"] == "PENDING"]
            deployment["percentage"] = 100 * (len(stages) - len(pending)) // len(stages)
            if pending:
                pending[0]["status"] = "RUNNING"
            else:
                deployment.update(status="DEPLOYED", deployedTimestamp=stamp(now()))
    return {"deploymentStatus": deployment["status"], "percentage": deployment["percentage"], "stages": stages}


def cancel_deployment(server, deployment):
    moment = stamp(now())
    deployment.update(canceledBy=server.user, canceledTimestamp=moment, cancellationFinishedTimestamp=moment,
                      cancellationFailed=False)
    return 204, None


# ---- routing ------------------------------------------------------------------------------------

def route(server, method, path, query, body):
    match = re.fullmatch(BASE + r"/builds(?:/(?P<code>[^/]+)(?:/(?P<part>progress|logs))?)?", path)
    if match:
        builds = subscription(match["sub"])["builds"]
        if match["code"] is None:
            if method == "POST":
                return create_build(server, match["sub"], body)
            return 200, listed([build_view(started(b)) for b in builds.values()], query)
        build = find(builds, match["code"], "Build")
        if match["part"] == "progress":
            return 200, build_progress(server, build)
        if match["part"] == "logs":
            return 200, build_logs(build)
        return 200, build_view(started(build))
    match = re.fullmatch(BASE + r"/deployments(?:/(?P<code>[^/]+)(?:/(?P<part>progress|cancellation|cancellationoptions))?)?", path)
    if match:
        deployments = subscription(match["sub"])["deployments"]
        if match["code"] is None:
            if method == "POST":
                return create_deployment(server, match["sub"], body)
            return 200, listed([deployment_view(started(d)) for d in deployments.values()], query)
        deployment = find(deployments, match["code"], "Deployment")
        if match["part"] == "progress":
            return 200, deployment_progress(server, deployment)
        if match["part"] == "cancellation":
            return cancel_deployment(server, deployment)
        if match["part"] == "cancellationoptions":
            return 200, {"databaseRollbackRestoreTimestamp": stamp(deployment["created"])}
        return 200, deployment_view(started(deployment))
    match = re.fullmatch(BASE + r"/environments/([^/]+)/services/([^/]+)/properties/([^/]+)", path)
    if match:
        properties = subscription(match["sub"])["properties"]
        environment, service, code = key = match.groups()[1:]
        if method == "PUT":
            properties[key] = body.get("value")
        if key not in properties:
            raise ApiError(404, "Not found", "Service '%s' in environment '%s' has no property '%s'." % (service, environment, code))
        return 200, {"key": code, "value": properties[key]}
    raise ApiError(404, "Not found", "No operation at %s %s." % (method, path))


class Handler(BaseHTTPRequestHandler):
    def handle_request(self, method):
        url = urlparse(self.path)
        try:
            if self.server.token and self.headers.get("Authorization") != "Bearer " + self.server.token:
                raise ApiError(401, "Unauthorized", "A valid bearer token is required.")
            length = int(self.headers.get("Content-Length") or 0)
            body = json.loads(self.rfile.read(length)) if length else {}
            status, result = route(self.server, method, url.path, parse_qs(url.query), body)
        except ApiError as error:
            status, result = error.status, {"title": error.title, "detail": error.detail}
        if isinstance(result, bytes):
            data, content_type = result, "application/zip"
        else:
            data, content_type = (json.dumps(result).encode() if result is not None else b""), "application/json"
        self.send_response(status)
        if data:
            self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        self.handle_request("GET")

    def do_POST(self):
        self.handle_request("POST")

    def do_PUT(self):
        self.handle_request("PUT")


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--token", help="bearer token that every request must carry")
    parser.add_argument("--branches", default="main", help="branches that can be built, comma-separated")
    parser.add_argument("--environments", default="d1,s1,p1", help="environments that can be deployed to")
    args = parser.parse_args()
    server = HTTPServer(("localhost", args.port), Handler)
    server.token, server.user = args.token, getpass.getuser()
    server.branches, server.environments = args.branches.split(","), args.environments.split(",")
    print("Management API stand-in on http://localhost:%d/v2" % args.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
