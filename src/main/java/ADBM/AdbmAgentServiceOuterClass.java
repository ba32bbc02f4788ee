/*
 * Sets up, once per class load, the protobuf file descriptor for the agent service proto, so that
 * code using the agent service can look up its schema at run time. A static initializer rebuilds
 * the descriptor from an embedded serialized form and links it to the descriptors of the three
 * proto files it imports. getDescriptor hands out that single shared instance, and the two
 * registerAllExtensions overloads share one empty body.
 */
package ADBM;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;

public final class AdbmAgentServiceOuterClass {
  /**
   * Assigned exactly once, in the static initializer below. After that every caller of
   * getDescriptor shares the same instance.
   */
  private static Descriptors.FileDescriptor descriptor;

  static {
    // Serialized descriptor of the proto file, split into concatenated string literals. The
    // protobuf runtime parses it back into a descriptor, so the bytes must not be edited by hand;
    // any change to the schema means producing this array again.
    String[] descriptorData = new String[] {
        "\n\026AdbmAgentService.proto\022\004ADBM\032\033google/pro" +
            "tobuf/empty.proto\032\024adbmAgentModel.proto\032\025a" +
            "dbmCommonModel.proto2\322 \n\020AdbmAgentService" +
            "\022D\n\016executeCommand\022\032.ADBM.agent.CommandReq" +
            "uest\032\026.google.protobuf.Empty\022K\n\013applyConf" +
            "ig\022$.ADBM.agent.ApplyBackupConfigRequest\032" +
            "\026.google.protobuf.Empty\022T\n\033compareAndSetA" +
            "rchiveCommand\022\035.ADBM.agent.CASArchiveComm" +
            "and\032\026.google.protobuf.Empty\022S\n\022verifyResto" +
            "rePoint\022%.ADBM.agent.VerifyRestorePointRe" +
            "quest\032\026.google.protobuf.Empty\022E\n\013startBac" +
            "kup\022\036.ADBM.agent.StartBackupRequest\032\026.goo" +
            "gle.protobuf.Empty\022A\n\tterminate\022\034.ADBM.ag" +
            "ent.TerminateRequest\032\026.google.protobuf.Em" +
            "pty\022I\n\rgetBackupInfo\022 .ADBM.agent.GetBack" +
            "upInfoRequest\032\026.google.protobuf.Empty\022G\n\f" +
            "startRestore\022\037.ADBM.agent.StartRestoreReq" +
            "uest\032\026.google.protobuf.Empty\022W\n\024saveS3Ssl" +
            "Certificate\022\'.ADBM.agent.SaveS3SslCertifi" +
            "cateRequest\032\026.google.protobuf.Empty\022n\n\033ge" +
            "tS3SslCertificatesDetails\022..ADBM.agent.Ge" +
            "tS3SslCertificatesDetailsRequest\032\037.ADBM." +
            "agent.GetS3CaCertResponse\022b\n\033getAdbSegmen" +
            "tConfigurations\022\026.google.protobuf.Empty\032+" +
            ".ADBM.agent.AdbSegmentConfigurationRespon" +
            "se\022Q\n\016getClusterInfo\022\036.ADBM.agent.Cluster" +
            "InfoRequest\032\037.ADBM.agent.ClusterInfoResp" +
            "onse\022H\n\014getDatabases\022\026.google.protobuf.Em" +
            "pty\032 .ADBM.agent.GetDatabasesResponse\022I\n\r" +
            "cleanupBackup\022 .ADBM.agent.CleanupBackupR" +
            "equest\032\026.google.protobuf.Empty\022U\n\023checkCl" +
            "usterStopped\022&.ADBM.agent.CheckClusterSto" +
            "ppedRequest\032\026.google.protobuf.Empty\022K\n\016re" +
            "coverCluster\022!.ADBM.agent.RecoverClusterR" +
            "equest\032\026.google.protobuf.Empty\022]\n\027createB" +
            "ackupConfigFiles\022*.ADBM.agent.CreateBacku" +
            "pConfigFilesRequest\032\026.google.protobuf.Emp" +
            "ty\022[\n\026createStreamConfigFile\022).ADBM.agen" +
            "t.CreateStreamConfigFileRequest\032\026.google" +
            ".protobuf.Empty\022\\\n\027prepareSegmentsDataDir" +
            "s\022).ADBM.agent.PrepareSegmentDataDirsRequ" +
            "est\032\026.google.protobuf.Empty\022Q\n\021backupConf" +
            "igFiles\022$.ADBM.agent.BackupConfigFilesReq" +
            "uest\032\026.google.protobuf.Empty\022S\n\022restoreCo" +
            "nfigFiles\022%.ADBM.agent.RestoreConfigFiles" +
            "Request\032\026.google.protobuf.Empty\022^\n\027getCon" +
            "figFilesForBackup\022\026.google.protobuf.Empty" +
            "\032+.ADBM.agent.GetConfigFilesForBackupResp" +
            "onse\022o\n replaceWithDraftBackupConfigFile\022" +
            "3.ADBM.agent.ReplaceWithDraftBackupConfig" +
            "FileRequest\032\026.google.protobuf.Empty\022O\n\023ver" +
            "ifyStorageAccess\022 .ADBM.agent.VerifyStora" +
            "geRequest\032\026.google.protobuf.Empty\022L\n\016actu" +
            "alizeRoles\022\026.google.protobuf.Empty\032\".ADBM" +
            ".agent.ActualizeRolesResponse\022Q\n\021awaitSeg" +
            "mentReady\022$.ADBM.agent.AwaitSegmentReadyR" +
            "equest\032\026.google.protobuf.Empty\022Q\n\021awaitMi" +
            "rrorSynced\022$.ADBM.agent.AwaitMirrorSynced" +
            "Request\032\026.google.protobuf.Empty\022S\n\022awaitDa" +
            "tabaseState\022%.ADBM.agent.AwaitDatabaseSta" +
            "teRequest\032\026.google.protobuf.Empty\022]\n\027awai" +
            "tDatabaseTimelineId\022*.ADBM.agent.AwaitDat" +
            "abaseTimelineIdRequest\032\026.google.protobuf" +
            ".Empty\022K\n\016recoverSegment\022!.ADBM.agent.Rec" +
            "overSegmentRequest\032\026.google.protobuf.Empt" +
            "y\022Q\n\021copyS3Certificate\022$.ADBM.agent.CopyS" +
            "3CertificateRequest\032\026.google.protobuf.Emp" +
            "ty\022N\n\022startLogicalBackup\022 .ADBM.agent.Log" +
            "icalBackupRequest\032\026.google.protobuf.Empty" +
            "\022U\n\023deleteLogicalBackup\022&.ADBM.agent.Dele" +
            "teLogicalBackupRequest\032\026.google.protobuf." +
            "Empty\022P\n\023startLogicalRestore\022!.ADBM.agent" +
            ".LogicalRestoreRequest\032\026.google.protobuf." +
            "Empty\022]\n\027saveDDboostPluginConfig\022*.ADBM.a" +
            "gent.SaveDDboostPluginConfigRequest\032\026.go" +
            "ogle.protobuf.Empty\022S\n\022saveS3PluginConfig" +
            "\022%.ADBM.agent.SaveS3PluginConfigRequest\032\026" +
            ".google.protobuf.Empty\022U\n\023fetchDataForRes" +
            "tore\022&.ADBM.agent.FetchDataForRestoreRequ" +
            "est\032\026.google.protobuf.Empty\022G\n\014restoreTab" +
            "le\022\037.ADBM.agent.RestoreTableRequest\032\026.goo" +
            "gle.protobuf.Empty\022M\n\017cleanupTempData\022\".A" +
            "DBM.agent.CleanupTempDataRequest\032\026.google" +
            ".protobuf.Empty\022T\n\026actualizeRolesForcibly" +
            "\022\026.google.protobuf.Empty\032\".ADBM.agent.Act" +
            "ualizeRolesResponse\022Q\n\014getPgSetting\022\037.ADB" +
            "M.agent.GetPgSettingRequest\032 .ADBM.agent." +
            "GetPgSettingResponse\022G\n\014verifyBackup\022\037.AD" +
            "BM.agent.VerifyBackupRequest\032\026.google.pro" +
            "tobuf.Empty\022Q\n\021checkStanzaExists\022$.ADBM." +
            "agent.CheckStanzaExistsRequest\032\026.google.p" +
            "rotobuf.Empty\022E\n\021downloadAgentFile\022\030.ADBM" +
            ".common.FileRequest\032\026.google.protobuf.Emp" +
            "ty\022W\n\016getStorageInfo\022!.ADBM.agent.GetStor" +
            "ageInfoRequest\032\".ADBM.agent.GetStorageInf" +
            "oResponse\022X\n\033startPostgresWithStateCheck\022" +
            "!.ADBM.common.StartPostgresRequest\032\026.goog" +
            "le.protobuf.Empty\022i\n(checkTimelineOfClust" +
            "erAndRepositoryMatch\022%.ADBM.agent.CheckTi" +
            "melineMatchRequest\032\026.google.protobuf.Empt" +
            "y\022K\n\016getControlData\022!.ADBM.agent.GetContr" +
            "olDataRequest\032\026.google.protobuf.Empty\022j\n\027" +
            "archivePushNotification\022&.ADBM.agent.Arch" +
            "iveNotificationRequest\032\'.ADBM.agent.Archi" +
            "veNotificationResponseb\006proto3"
    };
    // Building the file descriptor needs the descriptors of every file it imports. Calling
    // getDescriptor() on each dependency class forces that class's own static initializer to run
    // first. If parsing or linking fails, the exception escapes the static block and the class
    // fails to initialize with ExceptionInInitializerError.
    descriptor = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(
        descriptorData,
        new Descriptors.FileDescriptor[] {
            com.google.protobuf.EmptyProto.getDescriptor(),
            ADBM.agent.AdbmAgentModel.getDescriptor(),
            ADBM.common.AdbmCommonModel.getDescriptor(),
        });
    // The results are discarded. These calls only use Java's rule that invoking a static method
    // initializes its class, so the three dependency classes are loaded and initialized by the
    // time this initializer ends.
    com.google.protobuf.EmptyProto.getDescriptor();
    ADBM.agent.AdbmAgentModel.getDescriptor();
    ADBM.common.AdbmCommonModel.getDescriptor();
  }

  /**
   * The private constructor means the class cannot be instantiated; it exists only as a holder of
   * static members.
   */
  private AdbmAgentServiceOuterClass() {}

  /**
   * The body is empty, so whatever registry is passed in, including null, is left unchanged.
   */
  public static void registerAllExtensions(
      ExtensionRegistryLite registry) {
  }

  /**
   * ExtensionRegistry extends ExtensionRegistryLite, so one shared body handles both entry points.
   */
  public static void registerAllExtensions(
      ExtensionRegistry registry) {
    // The cast makes the compiler pick the lite overload. Without it, overload resolution would
    // choose this same, more specific method, and the call would recurse until the stack
    // overflows.
    registerAllExtensions(
        (ExtensionRegistryLite) registry);
  }

  /**
   * Returns only after the static initializer has completed, because the call itself triggers
   * class initialization. If that initializer threw, this call fails instead of returning null.
   */
  public static Descriptors.FileDescriptor getDescriptor() {
    return descriptor;
  }
}
