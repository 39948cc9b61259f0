package com.bumptech.glide.t.l;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.util.Pools;

import java.util.ArrayList;
import java.util.List;

public final class FactoryPools {
  /**
   * Stateless no-op resetter shared by every pool built without one; a single instance is enough
   * because it never touches its argument.
   */
  private static final Resetter<Object> EMPTY_RESETTER =
      new Resetter<Object>() {
        @Override
        public void reset(@NonNull Object object) {
          // Do nothing.
        }
      };

  /**
   * Wraps the given pool so that it creates objects with the given factory and does not reset
   * them on release.
   */
  @NonNull
  private static <T extends Poolable> Pools.Pool<T> build(
      Pools.Pool<T> pool, Factory<T> factory) {
    return wrap(pool, factory, FactoryPools.<T>emptyResetter());
  }

  @NonNull
  private static <T> Pools.Pool<T> wrap(
      @NonNull Pools.Pool<T> pool, @NonNull Factory<T> factory,
      @NonNull Resetter<T> resetter) {
    return new FactoryPool<>(pool, factory, resetter);
  }

  @NonNull
  private static <T> Resetter<T> emptyResetter() {
    // The unchecked cast is harmless because reset ignores the object it is given.
    return (Resetter<T>) EMPTY_RESETTER;
  }

  @NonNull
  public static <T extends Poolable> Pools.Pool<T> threadSafe(
          int size,
          @NonNull Factory<T> factory) {
    // SynchronizedPool locks around acquire and release, so the pool can be shared across threads.
    // Size caps only how many released objects are kept, not how many can be created.
    return build(new Pools.SynchronizedPool<T>(size), factory);
  }

  /**
   * Returns a pool of up to 20 {@link List}s.
   *
   * @see #threadSafeList(int)
   *
   * @param <T> The type of object contained in the list.
   */
  @NonNull
  public static <T> Pools.Pool<List<T>> threadSafeList() {
    return threadSafeList(20 /*poolSize*/);
  }

  /**
   * Returns a pool of the given size that creates new {@link List}s when it is empty and clears
   * them when they are released.
   *
   * @param <T> The type of object contained in the list.
   */
  @NonNull
  public static <T> Pools.Pool<List<T>> threadSafeList(int poolSize) {
    return wrap(new Pools.SynchronizedPool<List<T>>(poolSize),
            new Factory<List<T>>() {
              @NonNull
              @Override
              public List<T> create() {
                return new ArrayList<>();
              }
            },
            new Resetter<List<T>>() {
              @Override
              public void reset(@NonNull List<T> object) {
                // Clearing keeps the list's capacity for reuse, and stops elements from one
                // borrower leaking into the next.
                object.clear();
              }
            });
  }

  /**
   * Takes objects from the wrapped pool, creating new ones with the factory when it is empty, and
   * resets them before they are given back to it.
   *
   * @param <T> The type of the pooled object.
   */
  private static final class FactoryPool<T> implements Pools.Pool<T> {
    @NonNull
    private final Factory<T> factory;
    @NonNull
    private final Resetter<T> resetter;
    @NonNull
    private final Pools.Pool<T> pool;

    FactoryPool(
        @NonNull Pools.Pool<T> pool,
        @NonNull Factory<T> factory,
        @NonNull Resetter<T> resetter) {
      this.pool = pool;
      this.factory = factory;
      this.resetter = resetter;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T acquire() {
      // An empty wrapped pool returns null; the factory then makes a new object, so callers never
      // wait for one to be released.
      T result = pool.acquire();
      if (result == null) {
        result = factory.create();
        if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
          Log.v("FactoryPools", "Created new " + result.getClass());
        }
      }
      // Marked as in use before it is handed out, so the verifier tells a live object from a
      // recycled one.
      if (result instanceof Poolable) {
        ((Poolable) result).getStateVerifier().setRecycled(false);
      }
      return result;
    }

    @Override
    public boolean release(@NonNull T instance) {
      // Marked as recycled before it goes back into the pool, where another caller may acquire it.
      if (instance instanceof Poolable) {
        ((Poolable) instance).getStateVerifier().setRecycled(true);
      }
      resetter.reset(instance);
      // A full wrapped pool returns false and drops the instance, which has still been reset and
      // marked as recycled.
      return pool.release(instance);
    }
  }

  /**
   * Resets an object before it is given back to a pool so that it can be reused.
   *
   * @param <T> The type of the object used by the pool.
   */
  public interface Resetter<T> {

    /**
     * Resets the current object such that it is in the same state as a newly created object.
     */
    void reset(@NonNull T object);
  }

  /**
   * An object whose recycled state is tracked while it is kept in a pool.
   */
  public interface Poolable {
    /**
     * Returns the {@link StateVerifier} that tracks whether this object is recycled.
     */
    @NonNull
    StateVerifier getStateVerifier();
  }

  /**
   * Factory for creating new instances of the Class that will be kept in the pool.
   *
   * @param <T> The type of the object factory to be created.
   */
  public interface Factory<T> {

    /** Returns a new instance of T. */
    T create();
  }
}
