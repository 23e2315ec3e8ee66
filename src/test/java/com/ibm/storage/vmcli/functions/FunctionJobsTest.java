/*
 * Runs vmcli as a separate process for each job and checks its rc and its framed output lines:
 * #TASK, #RUN, #PARAM, #CHILD, #END. Each test starts from a fresh process base made by
 * VmcliProcess.fresh(), writes its infiles there, and chains calls so later jobs act on the task
 * or backup ids that earlier output printed. find() pulls such ids out of the output and
 * assertOrder() checks that lines appear in sequence. One test also calls Function.getNextDueDate
 * directly to pin down the scheduling arithmetic.
 */
package com.ibm.storage.vmcli.functions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.storage.vmcli.VmcliProcess;
import com.ibm.storage.vmcli.VmcliProcess.Result;
import com.ibm.storage.vmcli.cli.CliChildParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the functions, each run as the program runs: vmcli as its own process against the
 * stand-in backends.
 */
class FunctionJobsTest {

    /**
     * Returns group 1 of the first match and fails with the whole output when there is none, so
     * each regex needs exactly one capturing group.
     */
    private static String find(String out, String regex) {
        Matcher m = Pattern.compile(regex).matcher(out);
        assertTrue(m.find(), regex + " not in:\n" + out);
        return m.group(1);
    }

    /** Asserts the parts appear in this order. */
    private static void assertOrder(String out, String... parts) {
        // Each search starts after the previous match, so a part listed twice must appear twice,
        // and a part found only earlier counts as out of order.
        int at = 0;
        for (String part : parts) {
            int i = out.indexOf(part, at);
            assertTrue(i >= 0, "'" + part + "' missing or out of order in:\n" + out);
            at = i + part.length();
        }
    }

    /**
     * Fails with the output as message when rc is not 0; runs expected to fail call p.run
     * directly.
     */
    private static Result ok(VmcliProcess p, String... args) throws Exception {
        Result r = p.run(args);
        assertEquals(0, r.rc(), r.out());
        return r;
    }

    /**
     * in.txt names two VMs of DC1 for backups; dc.txt names only the datacenter, for inquiries
     * over all its VMs.
     */
    private static VmcliProcess withInfiles() throws Exception {
        VmcliProcess p = VmcliProcess.fresh();
        p.file("in.txt", "datacenter:DC1\nvmname:vm1\nvmname:vm2\n");
        p.file("dc.txt", "datacenter:DC1\n");
        return p;
    }

    @Test
    void backupNowToFcmIsFramedStoredAndInquired() throws Exception {
        VmcliProcess p = withInfiles();
        String out = ok(p, "-f", "backup", "-t", "FCM", "-I", "in.txt").out();
        String task = find(out, "#TASK (\\d+)");
        String bid = find(out, "#PARAM BACKUP_ID=(\\S+)");
        assertOrder(out, "#TASK " + task, "#PARAM TASK_CMD=-f backup -t FCM", "#RUN ", "#PARAM RUN_BACKEND=FCM",
                "#INFO FMM9003I", "#CHILD vmname:vm2", "#INFO FMM0024I", "#PARAM RUN_STATUS=success", "#END RUN", "#END TASK " + task);
        // A finished backup also leaves at least one entry in the derby_backup folder under the
        // process base.
        assertTrue(new File(p.base(), "derby_backup").list().length > 0, "no database backup");

        assertOrder(ok(p, "-f", "inquire", "-B", bid).out(), "#TASK " + task, "#RUN ", "#PARAM BACKUP_ID=" + bid,
                "#PARAM RUN_STATUS=success", "#END RUN", "#END TASK " + task);
        // Inquiring by datacenter lists the VMs under task 0 and run 0, with their datastore and
        // disk lines.
        assertOrder(ok(p, "-f", "inquire", "-I", "dc.txt").out(), "#TASK 0", "#RUN 0", "#CHILD vmname:vm1", "#CHILD datastoreurl:",
                "#CHILD diskkey:2001", "#CHILD vmname:vm2", "#END RUN 0", "#END TASK 0");
    }

    @Test
    void backupNowToTsmFull() throws Exception {
        VmcliProcess p = withInfiles();
        String out = ok(p, "-f", "backup", "-t", "TSM_FULL", "-I", "in.txt").out();
        // The trailing newline makes sure TARGET_VENDOR is exactly TSM and not TSM_FULL.
        assertOrder(out, "#PARAM TARGET_VENDOR=TSM\n", "#PARAM RUN_BACKEND=TSM", "virtual machine(s) to FULL started", "#PARAM BACKUP_ID=",
                "#PARAM RUN_STATUS=success");
        assertTrue(ok(p, "-f", "inquire").out().contains("#TASK " + find(out, "#TASK (\\d+)")));
    }

    @Test
    void scheduledBackupWaitsAndPastStartIsRefused() throws Exception {
        VmcliProcess p = withInfiles();
        // Start is 24 hours ahead (86400000 ms) in the yyyyMMddHHmmss form the --start option
        // takes, so the task is only scheduled: its next due date is printed and no run starts.
        String start = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis() + 86400000L));
        String out = ok(p, "-f", "backup", "-t", "FCM", "-I", "in.txt", "--start", start, "--interval", "60").out();
        assertTrue(out.contains("#PARAM TASK_NEXT_DUE=" + start), out);
        assertFalse(out.contains("#RUN "), out);

        // A start in the past is refused with rc 2.
        Result r = p.run("-f", "backup", "-t", "FCM", "-I", "in.txt", "--start", "20200101000000");
        assertEquals(2, r.rc(), r.out());
        assertTrue(r.out().contains("FMM16030E"), r.out());
    }

    @Test
    void taskIsRerunAndUpdatedByTaskId() throws Exception {
        VmcliProcess p = withInfiles();
        p.file("in2.txt", "datacenter:DC2\nvmname:vm9\n");
        String first = ok(p, "-f", "backup", "-t", "FCM", "-I", "in.txt").out();
        String task = find(first, "#TASK (\\d+)");

        String rerun = ok(p, "-f", "backup", "-T", task, "--runnow").out();
        assertOrder(rerun, "#TASK " + task, "#PARAM RUN_BACKEND=FCM", "#CHILD vmname:vm2", "#PARAM RUN_STATUS=success", "#END TASK " + task);
        // The rerun makes a new backup, so its backup id differs from the first run's.
        assertFalse(find(rerun, "#PARAM BACKUP_ID=(\\S+)").equals(find(first, "#PARAM BACKUP_ID=(\\S+)")));

        String updated = ok(p, "-f", "backup", "-T", task, "-t", "TSM_FULL", "-I", "in2.txt", "--name", "nightly", "--runnow").out();
        assertOrder(updated, "#TASK " + task, "#PARAM TASK_NAME=nightly", "#PARAM RUN_BACKEND=TSM", "to FULL started", "#CHILD vmname:vm9",
                "#PARAM RUN_STATUS=success");
        // Three runs share the task: the first, the rerun and the updated run; splitting on "#RUN
        // " gives one more piece than there are runs.
        assertEquals(3, ok(p, "-f", "inquire", "-T", task).out().split("#RUN ").length - 1);
    }

    @Test
    void inquireVariants() throws Exception {
        VmcliProcess p = withInfiles();
        p.file("vm.txt", "datacenter:DC1\nvmname:vm1\n");
        String task = find(ok(p, "-f", "backup", "-t", "FCM", "-I", "in.txt").out(), "#TASK (\\d+)");

        assertOrder(ok(p, "-f", "inquire").out(), "#TASK " + task, "#RUN ", "#END TASK " + task);
        assertOrder(ok(p, "-f", "inquire", "--backup_tasks").out(), "#TASK " + task, "#RUN ", "#END TASK " + task);
        // No job is running any more, so the active task list is empty.
        assertFalse(ok(p, "-f", "inquire", "--active_tasks").out().contains("#TASK "));
        Result missing = p.run("-f", "inquire", "-T", "999");
        // An unknown task id gives rc 1 and message FMM16098E.
        assertEquals(1, missing.rc());
        assertTrue(missing.out().contains("FMM16098E"), missing.out());

        String single = ok(p, "-f", "inquire", "-q", "vmsingle", "-I", "vm.txt").out();
        assertOrder(single, "#PARAM VMNAME=vm1", "#RUN 0", "#CHILD vmname:vm1", "#END TASK 0");
        // vm.txt names only vm1, so the single-VM inquiry must leave vm2 out.
        assertFalse(single.contains("vmname:vm2"), single);
        assertTrue(ok(p, "-f", "inquire", "-q", "datastore").out().contains("#CHILD datastorename:DC1_datastore"));
        assertOrder(ok(p, "-f", "inquire", "--backup_report").out(), "#CHILD vmname:vm1", "#CHILD runstatus:success", "#CHILD offloadstate:NONE");
    }

    @Test
    void inquireDetailListsTheBackendsBackups() throws Exception {
        VmcliProcess p = withInfiles();
        String bid = find(ok(p, "-f", "backup", "-t", "FCM", "-I", "in.txt").out(), "#PARAM BACKUP_ID=(\\S+)");
        assertOrder(ok(p, "-f", "inquire_detail", "-t", "FCM").out(), "#PARAM TASK_TYPE=inquire_detail", "#PARAM BACKUP_ID=" + bid,
                "#PARAM USABILITY_STATES=MOUNTABLE", "#PARAM RUN_STATUS=success", "#END TASK");
    }

    @Test
    void deleteByBackupIdInfileAndTaskId() throws Exception {
        VmcliProcess p = withInfiles();
        String bid = find(ok(p, "-f", "backup", "-t", "FCM", "-I", "in.txt").out(), "#PARAM BACKUP_ID=(\\S+)");
        String task = find(ok(p, "-f", "backup", "-t", "FCM", "-I", "in.txt").out(), "#TASK (\\d+)");

        assertOrder(ok(p, "-f", "delete", "-B", bid, "-t", "FCM").out(), "#PARAM TASK_TYPE=delete", "FMM9014I Backup " + bid + " deleted",
                "#PARAM RUN_STATUS=success", "#END TASK");
        // After the delete, inquiring by the backup id reports FMM16054E.
        assertTrue(p.run("-f", "inquire", "-B", bid).out().contains("FMM16054E"));
        String bid2 = find(ok(p, "-f", "backup", "-t", "FCM", "-I", "in.txt").out(), "#PARAM BACKUP_ID=(\\S+)");
        p.file("del.txt", "backupid:" + bid2 + "\n");
        assertOrder(ok(p, "-f", "delete", "-I", "del.txt", "-t", "FCM").out(), "FMM9014I Backup " + bid2 + " deleted", "#PARAM RUN_STATUS=success");
        assertTrue(p.run("-f", "inquire", "-B", bid2).out().contains("FMM16054E"));
        // a missing task on an earlier line keeps the delete task that the later lines run under
        String bid3 = find(ok(p, "-f", "backup", "-t", "FCM", "-I", "in.txt").out(), "#PARAM BACKUP_ID=(\\S+)");
        p.file("del2.txt", "taskid:999\nbackupid:" + bid3 + "\n");
        String missingFirst = p.run("-f", "delete", "-I", "del2.txt", "-t", "FCM").out();
        assertOrder(missingFirst, "FMM16098E", "FMM9014I Backup " + bid3 + " deleted", "#PARAM RUN_STATUS=success");
        // The trailing newline matches the whole task id, so the delete task that ran the later
        // line is found and not a longer id starting with it.
        assertTrue(ok(p, "-f", "inquire").out().contains("#TASK " + find(missingFirst, "#TASK (\\d+)") + "\n"));

        // Deleting a task by id prints it with a delete date.
        assertOrder(ok(p, "-f", "delete", "-T", task).out(), "#TASK " + task, "#PARAM TASK_DELETE_DATE=", "#END TASK " + task);
        Result missing = p.run("-f", "delete", "-T", "999");
        assertEquals(1, missing.rc());
        assertTrue(missing.out().contains("FMM16098E"), missing.out());
    }

    @Test
    void attachAndDetachChangeTheAttachedState() throws Exception {
        VmcliProcess p = withInfiles();
        String bid = find(ok(p, "-f", "backup", "-t", "FCM", "-I", "in.txt").out(), "#PARAM BACKUP_ID=(\\S+)");
        // the backend warns that the backup is not mounted: the run ends as warning
        Result early = p.run("-f", "detach", "-B", bid);
        // The warning gives rc 1, not 0, so the run is checked without ok().
        assertEquals(1, early.rc(), early.out());
        assertOrder(early.out(), "#WARNING FMM9009W", "#PARAM RUN_STATUS=warning");

        String attach = ok(p, "-f", "attach", "-B", bid).out();
        // The attach job is stored as a mount command and names each VM by its instance uuid.
        assertOrder(attach, "#PARAM TASK_CMD=-f mount -B " + bid, "#PARAM OBJECT=vminstanceuuid:", "#PARAM RUN_STATUS=success");
        // the attach task's target vendor names both backends; it is listed once
        assertEquals(2, ok(p, "-f", "inquire").out().split("#TASK " + find(attach, "#TASK (\\d+)") + "\n").length);
        String attached = ok(p, "-f", "inquire", "-q", "attached", "-I", "dc.txt").out();
        assertOrder(attached, "#CHILD vmname:vm1", "#CHILD attachedstate:ATTACHED", "#CHILD vmname:vm2", "#CHILD attachedstate:ATTACHED");

        ok(p, "-f", "detach", "-B", bid);
        String after = ok(p, "-f", "inquire", "-I", "dc.txt").out();
        assertTrue(after.contains("#CHILD attachedstate:ATTACHABLE"), after);
        // The newline keeps the match to a state of exactly ATTACHED.
        assertFalse(after.contains("#CHILD attachedstate:ATTACHED\n"), after);
    }

    @Test
    void offloadAttachBackupDetach() throws Exception {
        VmcliProcess p = withInfiles();
        String bid = find(ok(p, "-f", "backup", "-t", "FCM", "-I", "in.txt", "-o", "dm1").out(), "#PARAM BACKUP_ID=(\\S+)");
        // -H gives way to the backup's data mover, and nothing else of the command changes
        assertOrder(ok(p, "-f", "attach", "--offload", "-B", bid, "-H", "ESXHOST").out(), "#PARAM TASK_NAME=" + bid + "_1_attach_",
                "#PARAM TASK_CMD=-f mount --offload -B " + bid + " -o dm1\n", "#INFO FMM0401I", "#PARAM RUN_STATUS=success");
        String tsm = ok(p, "-f", "backup", "--offload", "-B", bid, "-t", "TSM").out();
        assertOrder(tsm, "#PARAM TASK_NAME=" + bid + "_2_offload_", "#PARAM RUN_BACKEND=TSM", "#CHILD vmname:vm1", "#PARAM RUN_STATUS=success");
        String tsmBid = find(tsm, "#PARAM BACKUP_ID=(\\S+)");
        assertOrder(ok(p, "-f", "detach", "--offload", "-B", bid).out(), "#PARAM TASK_NAME=" + bid + "_3_detach", "#PARAM RUN_STATUS=success");

        String inq = ok(p, "-f", "inquire", "-B", bid).out();
        // After the detach, the FCM backup's VMs show the finished tape copy and the TSM backup id
        // that the offload printed.
        assertOrder(inq, "#CHILD vmname:vm1", "#CHILD offloadstate:TAPE_BACKUP_COMPLETE", "#CHILD tsmbackupid:" + tsmBid);
        assertTrue(inq.contains("#PARAM BACKUP_ID=" + tsmBid), "TSM run not tied to the FCM backup id:\n" + inq);
    }

    @Test
    void secondAbortIsRefused() throws Exception {
        VmcliProcess p = withInfiles();
        String task = find(ok(p, "-f", "backup", "-t", "FCM", "-I", "in.txt").out(), "#TASK (\\d+)");
        // an abort of a task whose id holds this one's (1 in 10) is not this task's abort
        String other = task;
        // Each pass schedules one more task far in the future, so none of them runs, until one has
        // an id that contains the first id, such as 13 for 3.
        while (other.equals(task) || !other.contains(task)) {
            other = find(ok(p, "-f", "backup", "-t", "FCM", "-I", "in.txt", "--start", "20991231000000").out(), "#TASK (\\d+)");
        }
        // Aborting the other task first checks that its cancel does not count as this task's
        // abort.
        ok(p, "-f", "abort", "-T", other);
        ok(p, "-f", "abort", "-T", task);
        // The abort leaves a cancel marker named after the task id under stubs; the second abort
        // below sees it and is refused with rc 2 and FMM16139E.
        assertTrue(new File(p.base(), "stubs/" + task + ".cancel").exists());
        Result again = p.run("-f", "abort", "-T", task);
        assertEquals(2, again.rc());
        assertTrue(again.out().contains("FMM16139E"), again.out());
    }

    @Test
    void setOptionWritesTheProfile() throws Exception {
        VmcliProcess p = VmcliProcess.fresh();
        assertTrue(ok(p, "-f", "set_option", "-t", "TSM", "-s", "srv", "-p", "1501", "-n", "node", "-v", "vc", "-m", "DC1", "-c", "VSPHERE")
                .out().contains("#PARAM TASK_TYPE=set_option"));
        String profile = FileUtils.readFileToString(new File(p.base(), "scripts/vmcliprofile"), StandardCharsets.UTF_8);
        for (String line : new String[] { "VE_TSM_SERVER_NAME\\s+srv", "VE_TSM_SERVER_PORT\\s+1501", "VE_TSMCLI_NODE_NAME\\s+node",
                "VE_VCENTER_NODE_NAME\\s+vc", "VE_DATACENTER_NAME\\s+DC1", "VE_TSM_MODE\\s+VSPHERE" }) {
            // (?m) lets ^ and $ match at each line, so every key must sit on a line of its own
            // with only its value after the white space.
            assertTrue(Pattern.compile("(?m)^" + line + "$").matcher(profile).find(), line + " not in:\n" + profile);
        }
    }

    @Test
    void versionShowsBackendsAndDownLevel() throws Exception {
        VmcliProcess p = VmcliProcess.fresh();
        // With this FCM version set in the environment, the output lists FCM as the down-level
        // product and TSM is not listed.
        p.env("FCMCLI_VERSION", "8.1.9.0");
        String out = ok(p, "--version").out();
        assertOrder(out, "#PARAM FcmVersion: 8.1.9.0", "#PARAM TsmVersion: ", "#PARAM DownLevelProduct: FCM");
        assertFalse(out.contains("DownLevelProduct: TSM"), out);
    }

    @Test
    void nextDueDateRules() {
        Function f = new Function() {
            @Override
            public void handleFunction(CliChildParser parser) {
            }
        };
        // Fixed times: later is 1 hour after now, past is 90 minutes before it.
        Date now = new Date(1700000000000L);
        Date later = new Date(now.getTime() + 3600000L);
        Date past = new Date(now.getTime() - 90 * 60000L);
        // No start date gives no due date, even with an interval.
        assertNull(f.getNextDueDate(now, null, 60, null));
        // A future start with interval 0 is kept as it is.
        assertEquals(later, f.getNextDueDate(now, later, 0, null));
        // A past start with no interval never comes due again.
        assertNull(f.getNextDueDate(now, past, 0, null));
        // A 60-minute interval from past (now − 90) gives now − 30, still past, then now + 30, the
        // first slot after now.
        assertEquals(new Date(now.getTime() + 30 * 60000L), f.getNextDueDate(now, past, 60, null));
        // The fourth date, one minute ahead, comes before that slot at now + 30, so no due date is
        // left.
        assertNull(f.getNextDueDate(now, past, 60, new Date(now.getTime() + 60000L)));
    }
}
