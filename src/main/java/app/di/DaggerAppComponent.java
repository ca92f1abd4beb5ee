/*
 * Builds the application's object graph: a root component that wires app-wide providers once, and
 * two kinds of child components that it creates on request. Every provider is wrapped in
 * DoubleCheck, so nothing is constructed until first asked for, and each object is then reused for
 * the life of the component that owns it. The root's database provider feeds four DAO providers,
 * and the child components reach those DAOs, the executor and the licensing repo through the
 * static accessors. Initialization order matters because each factory captures the provider fields
 * as they stand when it is created.
 */
package app.di;

import javax.inject.Provider;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import com.brarilia.passwordmanager.PManagerApplication;
import com.brarilia.passwordmanager.amazoncognito.PMCognitoSyncManager;
import com.brarilia.passwordmanager.amazoncognito.CognitoSyncManagerFactory;
import com.brarilia.passwordmanager.backend.retrofit.CheckUpdatesApiService;
import com.brarilia.passwordmanager.data.dataRepos.AccountHistoryDataRepo;
import com.brarilia.passwordmanager.data.dataRepos.AccountHistoryDataRepo_Factory;
import com.brarilia.passwordmanager.data.dataRepos.AccountsDataRepo;
import com.brarilia.passwordmanager.data.dataRepos.AccountsDataRepo_Factory;
import com.brarilia.passwordmanager.data.dataRepos.AuthenticatorsDataRepo;
import com.brarilia.passwordmanager.data.dataRepos.AuthenticatorsDataRepo_Factory;
import com.brarilia.passwordmanager.data.dataRepos.BdCoroutineScope;
import com.brarilia.passwordmanager.data.dataRepos.BdCoroutineScope_Factory;
import com.brarilia.passwordmanager.data.dataRepos.DataService_Factory;
import com.brarilia.passwordmanager.data.dataRepos.DomainMappingRepo;
import com.brarilia.passwordmanager.data.dataRepos.FilesDataRepo;
import com.brarilia.passwordmanager.data.dataRepos.FilesDataRepo_Factory;
import com.brarilia.passwordmanager.data.dataRepos.NotesDataRepo;
import com.brarilia.passwordmanager.data.dataRepos.NotesDataRepo_Factory;
import com.brarilia.passwordmanager.data.dataRepos.PasswordBreachesDataRepo_Factory;
import com.brarilia.passwordmanager.data.dataRepos.TagsDataRepo;
import com.brarilia.passwordmanager.data.dataRepos.TagsDataRepo_Factory;
import com.brarilia.passwordmanager.data.dataRepos.UnknownBreachDataRepo;
import com.brarilia.passwordmanager.data.dataRepos.UnknownBreachDataRepo_Factory;
import com.brarilia.passwordmanager.data.dataRepos.UserEmailResolver;
import com.brarilia.passwordmanager.data.dataRepos.WalletDataRepo;
import com.brarilia.passwordmanager.data.dataRepos.WalletDataRepo_Factory;
import com.brarilia.passwordmanager.data.filemanager.FileRepository;
import com.brarilia.passwordmanager.data.filemanager.FileRepositoryProvider;
import com.brarilia.passwordmanager.database.room.PWMRoomDatabase;
import com.brarilia.passwordmanager.licensing.LicensingRepo;
import com.brarilia.passwordmanager.licensing.LicensingRepoFactory;
import com.brarilia.passwordmanager.securityStatus.dataLayer.AccountIssuesDataHolder;
import com.brarilia.passwordmanager.securityStatus.dataLayer.AccountIssuesDataHolderFactory;
import com.brarilia.passwordmanager.securityStatus.dataLayer.DataSourceFactory;
import com.brarilia.passwordmanager.securityStatus.dataLayer.PasswordBreachesDataRepo;
import com.brarilia.passwordmanager.securityStatus.dataLayer.PasswordBreachesDataRepoFactory;
import com.brarilia.passwordmanager.securityStatus.dataLayer.UsernameBreachesDataRepo;
import com.brarilia.passwordmanager.securityStatus.dataLayer.UsernameBreachesDataRepoFactory;
import com.brarilia.passwordmanager.securityStatus.dataLayer.WebsiteBreachesDataRepo;
import com.brarilia.passwordmanager.securityStatus.dataLayer.WebsiteBreachesDataRepoFactory;
import com.google.gson.Gson;

import java.util.concurrent.ExecutorService;

import app.breach4.BreachDataSource;
import data.domain.AccountDao;
import data.domain.DomainMappingDao;
import data.domain.NoteDao;
import data.domain.WalletDao;

public final class DaggerAppComponent implements AppComponent {
  /**
   * Self reference handed to each child component so the children can read this component's
   * provider fields.
   */
  public final DaggerAppComponent component = this;

  /**
   * Every provider field is set once by initialize; after that each get() returns the same cached
   * object to this component and to every child that reads the field.
   */
  public Provider<CheckUpdatesApiService> checkUpdatesApiProvider;

  public Provider<PMCognitoSyncManager> cognitoSyncManagerProvider;

  public Provider<DomainMappingDao> domainMappingDaoProvider;

  public Provider<DomainMappingRepo> domainMappingRepoProvider;

  /**
   * Supplies the UserEmailResolver returned by getDataRepo.
   */
  public Provider<UserEmailResolver> settingsDataRepoProvider;

  /**
   * One database provider is passed to the domain-mapping, wallet, account and note DAO factories,
   * so all four DAOs come from the same cached database object.
   */
  public Provider<PWMRoomDatabase> roomDatabaseProvider;

  public Provider<ExecutorService> executorProvider;

  public Provider<AccountDao> accountDaoProvider;

  public Provider<LicensingRepo> licensingRepoProvider;

  public Provider<NoteDao> noteDaoProvider;

  public Provider<WalletDao> walletDaoProvider;

  public Provider<Gson> gsonProvider;

  /**
   * Runs initialize inside the constructor, so every provider field is assigned before build
   * returns the component and before any child component can read it.
   */
  public DaggerAppComponent(AppModule appModuleParam, PManagerApplication application) {
    initialize(appModuleParam, application);
  }

  /**
   * These static accessors return the raw Provider type, which is why getLicensingRepo casts the
   * value and SecurityStatusSubcomponent suppresses unchecked warnings.
   */
  public static Provider executorProviderOf(DaggerAppComponent delegate) {
    return delegate.executorProvider;
  }

  public static Provider licensingProviderOf(DaggerAppComponent delegate) {
    return delegate.licensingRepoProvider;
  }

  public static Provider accountDaoProviderOf(DaggerAppComponent delegate) {
    return delegate.accountDaoProvider;
  }

  public static Provider noteDaoProviderOf(DaggerAppComponent delegate) {
    return delegate.noteDaoProvider;
  }

  public static Provider walletDaoProviderOf(DaggerAppComponent delegate) {
    return delegate.walletDaoProvider;
  }

  /**
   * Entry point for creating the component: set the application, then call build.
   */
  public static AppComponent.Builder builder() {
    return new AppComponentBuilder();
  }

  public static final class AppComponentBuilder implements Builder {
    public PManagerApplication application;

    @Override
    public AppComponentBuilder setApplication(PManagerApplication application) {
      // Null is rejected at once with a NullPointerException instead of failing later in build.
      this.application = Preconditions.checkNotNull(application);
      return this;
    }

    @Override
    public AppComponent build() {
      // Throws IllegalStateException if setApplication was never called, so a component cannot be
      // built without an application.
      Preconditions.checkBuilderRequirement(application, PManagerApplication.class);
      // Each build creates its own AppModule and providers, so calling build twice yields two
      // independent graphs, each with its own cached database.
      return new DaggerAppComponent(new AppModule(), application);
    }
  }

  /**
   * Child component holding the security-status breach repositories; each instance caches its own
   * repos but builds them from the parent's shared DAO and executor providers.
   */
  public static final class SecurityStatusSubcomponent implements BreachDataSource {
    public final DaggerAppComponent component;

    public final SecurityStatusSubcomponent self = this;

    public Provider<PasswordBreachesDataRepo> passwordBreachesRepoProvider;

    public Provider<AccountIssuesDataHolder> accountIssuesDataHolderProvider;

    public Provider<WebsiteBreachesDataRepo> websiteBreachesRepoProvider;

    public Provider<UsernameBreachesDataRepo> usernameBreachesRepoProvider;

    /**
     * The parent must already be initialized, because initialize copies the parent's provider
     * fields; getLoginComponent meets this since the parent's constructor has finished by then.
     */
    public SecurityStatusSubcomponent(DaggerAppComponent component) {
      this.component = component;

      initialize();
    }

    @SuppressWarnings("unchecked")
    public final void initialize() {
      // Within one subcomponent each getter returns the same cached repo on every call, but a
      // second subcomponent builds fresh ones.
      this.accountIssuesDataHolderProvider = DoubleCheck.provider(AccountIssuesDataHolderFactory.getInstance());
      // Website breaches read from the wallet DAO, password breaches from the account DAO and
      // username breaches from the note DAO; all three share the parent's single executor and the
      // DataSourceFactory instance.
      this.websiteBreachesRepoProvider = DoubleCheck.provider(WebsiteBreachesDataRepoFactory.create(DaggerAppComponent.walletDaoProviderOf(component), DaggerAppComponent.executorProviderOf(component), DataSourceFactory.getInstance()));
      this.passwordBreachesRepoProvider = DoubleCheck.provider(PasswordBreachesDataRepoFactory.create(DaggerAppComponent.accountDaoProviderOf(component), DaggerAppComponent.executorProviderOf(component), DataSourceFactory.getInstance()));
      this.usernameBreachesRepoProvider = DoubleCheck.provider(UsernameBreachesDataRepoFactory.create(DaggerAppComponent.noteDaoProviderOf(component), DaggerAppComponent.executorProviderOf(component), DataSourceFactory.getInstance()));
    }

    @Override
    public AccountIssuesDataHolder getAccountIssues() {
      return accountIssuesDataHolderProvider.get();
    }

    @Override
    public WebsiteBreachesDataRepo getWebsiteBreaches() {
      return websiteBreachesRepoProvider.get();
    }

    @Override
    public PasswordBreachesDataRepo getPasswordBreaches() {
      return passwordBreachesRepoProvider.get();
    }

    @Override
    public UsernameBreachesDataRepo getUsernameBreaches() {
      return usernameBreachesRepoProvider.get();
    }
  }

  /**
   * Child component for a session's data repositories; the repos here share one BdCoroutineScope
   * and are cached per subcomponent instance, while getLicensingRepo reaches back to the app-level
   * provider.
   */
  public static final class DataReposSubcomponent implements SessionComponent {
    public final DaggerAppComponent component;

    public final DataReposSubcomponent self = this;

    public Provider<BdCoroutineScope> itemDataRepoProvider;

    public Provider<AccountsDataRepo> accountsDataRepoProvider;

    public Provider<AuthenticatorsDataRepo> authenticatorsDataRepoProvider;

    public Provider<NotesDataRepo> notesDataRepoProvider;

    public Provider<WalletDataRepo> walletDataRepoProvider;

    public Provider<AccountHistoryDataRepo> accountHistoryDataRepoProvider;

    public Provider<FilesDataRepo> filesDataRepoProvider;

    public Provider<TagsDataRepo> tagsDataRepoProvider;

    public Provider<FileRepository> fileRepositoryProvider;

    public Provider<com.brarilia.passwordmanager.data.dataRepos.PasswordBreachesDataRepo> passwordBreachesDataRepoProvider;

    public Provider<UnknownBreachDataRepo> unknownBreachDataRepoProvider;

    public DataReposSubcomponent(DaggerAppComponent component) {
      this.component = component;

      initialize();
    }

    public final void initialize() {
      // Must be assigned first: every later factory receives this field's current value, so moving
      // it below its users would hand them null and fail on their first get().
      this.itemDataRepoProvider = DoubleCheck.provider(BdCoroutineScope_Factory.create());
      this.tagsDataRepoProvider = DoubleCheck.provider(TagsDataRepo_Factory.create(itemDataRepoProvider));
      this.accountHistoryDataRepoProvider = DoubleCheck.provider(AccountHistoryDataRepo_Factory.create(itemDataRepoProvider));
      this.filesDataRepoProvider = DoubleCheck.provider(FilesDataRepo_Factory.create(itemDataRepoProvider));
      // History, tags and files providers are assigned above because this factory captures them
      // now; the accounts provider it produces is in turn needed by the authenticators factory on
      // the next line.
      this.accountsDataRepoProvider = DoubleCheck.provider(AccountsDataRepo_Factory.create(itemDataRepoProvider, accountHistoryDataRepoProvider, tagsDataRepoProvider, filesDataRepoProvider));
      this.authenticatorsDataRepoProvider = DoubleCheck.provider(AuthenticatorsDataRepo_Factory.create(accountsDataRepoProvider, itemDataRepoProvider));
      this.notesDataRepoProvider = DoubleCheck.provider(NotesDataRepo_Factory.create(itemDataRepoProvider, tagsDataRepoProvider, filesDataRepoProvider));
      this.passwordBreachesDataRepoProvider = DoubleCheck.provider(PasswordBreachesDataRepo_Factory.create(itemDataRepoProvider));
      this.unknownBreachDataRepoProvider = DoubleCheck.provider(UnknownBreachDataRepo_Factory.create(itemDataRepoProvider));
      this.walletDataRepoProvider = DoubleCheck.provider(WalletDataRepo_Factory.create(itemDataRepoProvider, tagsDataRepoProvider, filesDataRepoProvider));
      // FileRepositoryProvider takes no dependencies, so this line's place in the sequence does
      // not matter.
      this.fileRepositoryProvider = DoubleCheck.provider(FileRepositoryProvider.getInstance());
    }

    @Override
    public BdCoroutineScope getSessionDataRepo() {
      // Returns the cached scope object, the same one given to every repo of this subcomponent.
      return itemDataRepoProvider.get();
    }

    @Override
    public AccountsDataRepo getAccountsDataRepo() {
      return accountsDataRepoProvider.get();
    }

    @Override
    public AuthenticatorsDataRepo getAuthenticatorsDataRepo() {
      return authenticatorsDataRepoProvider.get();
    }

    @Override
    public NotesDataRepo getNotesDataRepo() {
      return notesDataRepoProvider.get();
    }

    @Override
    public WalletDataRepo getWalletDataRepo() {
      return walletDataRepoProvider.get();
    }

    @Override
    public AccountHistoryDataRepo getAccountHistoryDataRepo() {
      return accountHistoryDataRepoProvider.get();
    }

    @Override
    public FilesDataRepo getFilesDataRepo() {
      return filesDataRepoProvider.get();
    }

    @Override
    public TagsDataRepo getTagsDataRepo() {
      return tagsDataRepoProvider.get();
    }

    @Override
    public FileRepository getFileRepository() {
      return fileRepositoryProvider.get();
    }

    @Override
    public com.brarilia.passwordmanager.data.dataRepos.PasswordBreachesDataRepo getPasswordBreachesDataRepo(
        ) {
      return passwordBreachesDataRepoProvider.get();
    }

    @Override
    public UnknownBreachDataRepo getUnknownBreachDataRepo() {
      return unknownBreachDataRepoProvider.get();
    }

    @Override
    public LicensingRepo getLicensingRepo() {
      // The cast is needed because licensingProviderOf returns a raw Provider; the licensing repo
      // is cached in the parent, so every session subcomponent returns the same instance.
      return (LicensingRepo) licensingProviderOf(component).get();
    }
  }

  /**
   * Order follows dependencies: the database provider is assigned before the four DAO factories
   * capture it, and the domain-mapping DAO before the repo that wraps it; the other providers
   * depend on nothing set here.
   */
  public final void initialize(final AppModule appModuleParam, final PManagerApplication application) {
    this.cognitoSyncManagerProvider = DoubleCheck.provider(CognitoSyncManagerFactory.create());
    this.settingsDataRepoProvider = DoubleCheck.provider(DataService_Factory.create());
    // Only the provider is created here; the database itself is built on the first get() made
    // through one of the DAO providers.
    this.roomDatabaseProvider = DoubleCheck.provider(RoomDatabaseFactory.create(appModuleParam));
    this.domainMappingDaoProvider = DoubleCheck.provider(DomainMappingDaoFactory.create(appModuleParam, roomDatabaseProvider));
    this.domainMappingRepoProvider = DoubleCheck.provider(DomainMappingRepoFactory.create(appModuleParam, domainMappingDaoProvider));
    this.gsonProvider = DoubleCheck.provider(GsonFactory.create(appModuleParam));
    this.checkUpdatesApiProvider = DoubleCheck.provider(CheckUpdatesApiFactory.create(appModuleParam));
    this.walletDaoProvider = DoubleCheck.provider(WalletDaoFactory.create(appModuleParam, roomDatabaseProvider));
    this.executorProvider = DoubleCheck.provider(ExecutorFactory.create(appModuleParam));
    this.accountDaoProvider = DoubleCheck.provider(AccountDaoFactory.create(appModuleParam, roomDatabaseProvider));
    this.noteDaoProvider = DoubleCheck.provider(NoteDaoFactory.create(appModuleParam, roomDatabaseProvider));
    this.licensingRepoProvider = DoubleCheck.provider(LicensingRepoFactory.getInstance());
  }

  @Override
  public CheckUpdatesApiService getCheckUpdatesService() {
    return checkUpdatesApiProvider.get();
  }

  @Override
  public PMCognitoSyncManager getCognitoSyncManager() {
    return cognitoSyncManagerProvider.get();
  }

  @Override
  public DomainMappingRepo getDomainMappingRepo() {
    // First call runs the chain: the repo provider asks the domain-mapping DAO provider, which
    // asks the database provider, which calls the module once; later calls return the cached repo
    // without touching the module again.
    return domainMappingRepoProvider.get();
  }

  @Override
  public UserEmailResolver getDataRepo() {
    return settingsDataRepoProvider.get();
  }

  @Override
  public SessionComponent getSessionComponent() {
    // Creates a new subcomponent on every call, so two calls give two distinct AccountsDataRepo
    // objects and two coroutine scopes, while app-level objects such as the licensing repo stay
    // shared.
    return new DataReposSubcomponent(component);
  }

  @Override
  public BreachDataSource getLoginComponent() {
    // Likewise a new breach subcomponent per call; its breach repos are rebuilt, but the DAOs and
    // executor they receive come from this component's caches.
    return new SecurityStatusSubcomponent(component);
  }

  @Override
  public Gson getGson() {
    return gsonProvider.get();
  }
}
