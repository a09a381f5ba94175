package dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.velsatro.db.model.Popout;

/**
 * Rows of the rpa database's popout table (RpaDatabase).
 */
@Dao
public interface PopoutDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Popout item);

    @Query("DELETE FROM popout")
    void deleteAll();
}
