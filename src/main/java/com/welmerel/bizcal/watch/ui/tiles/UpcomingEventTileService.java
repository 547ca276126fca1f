/*
 * Builds a Wear OS tile that pages through upcoming calendar items, with one timeline entry per
 * item plus a fallback "no upcoming event" page. onTileRequest reads items from the
 * WatchEventLoader singleton and filters them into the mItems field with setFilteredItems. When
 * the loader's last load is stale, it also asks the loader to reload. getTimeline then turns
 * mItems into entries whose layouts come from getItemLayout, or from getNoEventLayout for the
 * fallback. Both layouts end with the agenda/month button row from getButtonLayout, and
 * onResourcesRequest supplies the image ids they use under the same resources version "13".
 */
package com.welmerel.bizcal.watch.ui.tiles;

import static androidx.wear.tiles.DimensionBuilders.dp;
import static androidx.wear.tiles.DimensionBuilders.expand;
import static androidx.wear.tiles.DimensionBuilders.wrap;
import static androidx.wear.tiles.LayoutElementBuilders.HORIZONTAL_ALIGN_CENTER;
import static androidx.wear.tiles.LayoutElementBuilders.VERTICAL_ALIGN_BOTTOM;
import static androidx.wear.tiles.LayoutElementBuilders.VERTICAL_ALIGN_CENTER;
import static androidx.wear.tiles.LayoutElementBuilders.VERTICAL_ALIGN_TOP;

import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;

import androidx.annotation.Nullable;
import androidx.wear.tiles.ActionBuilders;
import androidx.wear.tiles.ActionBuilders.AndroidActivity;
import androidx.wear.tiles.ColorBuilders.ColorProp;
import androidx.wear.tiles.DeviceParametersBuilders.DeviceParameters;
import androidx.wear.tiles.DimensionBuilders.DpProp;
import androidx.wear.tiles.LayoutElementBuilders.Box;
import androidx.wear.tiles.LayoutElementBuilders.ColorFilter;
import androidx.wear.tiles.LayoutElementBuilders.Column;
import androidx.wear.tiles.LayoutElementBuilders.Image;
import androidx.wear.tiles.LayoutElementBuilders.Layout;
import androidx.wear.tiles.LayoutElementBuilders.LayoutElement;
import androidx.wear.tiles.LayoutElementBuilders.Row;
import androidx.wear.tiles.LayoutElementBuilders.Spacer;
import androidx.wear.tiles.ModifiersBuilders;
import androidx.wear.tiles.ModifiersBuilders.Modifiers;
import androidx.wear.tiles.ModifiersBuilders.Padding;
import androidx.wear.tiles.RequestBuilders.ResourcesRequest;
import androidx.wear.tiles.RequestBuilders.TileRequest;
import androidx.wear.tiles.ResourceBuilders;
import androidx.wear.tiles.ResourceBuilders.AndroidImageResourceByResId;
import androidx.wear.tiles.ResourceBuilders.Resources;
import androidx.wear.tiles.TileBuilders.Tile;
import androidx.wear.tiles.TileService;
import androidx.wear.tiles.TimelineBuilders.TimeInterval;
import androidx.wear.tiles.TimelineBuilders.Timeline;
import androidx.wear.tiles.TimelineBuilders.TimelineEntry;
import androidx.wear.tiles.material.Button;
import androidx.wear.tiles.material.ButtonColors;
import androidx.wear.tiles.material.ChipColors;
import androidx.wear.tiles.material.Colors;
import androidx.wear.tiles.material.Text;

import com.welmerel.bizcal.pro.R;
import com.welmerel.bizcal.util.SharedColorUtil;
import com.welmerel.bizcal.util.SharedDateTimeUtil;
import com.welmerel.bizcal.watch.data.WatchEventLoader;
import com.welmerel.bizcal.watch.data.settings.WatchSettingsHelper;
import com.welmerel.bizcal.watch.model.MinimalBaseItem;
import com.welmerel.bizcal.watch.model.WatchBaseItem;
import com.welmerel.bizcal.watch.model.WatchTask;
import com.welmerel.bizcal.watch.model.util.WatchModelDateTimeUtil;
import com.welmerel.bizcal.watch.model.util.WatchModelUtil;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * The tile framework calls onTileRequest and onResourcesRequest. Within one tile request, mItems
 * carries the filtered items from onTileRequest into getTimeline, so setFilteredItems must run
 * before getTimeline builds the entries.
 */
public class UpcomingEventTileService extends TileService {

    /**
     * Spacer sizes used in getItemLayout. The very small height goes above the location row and
     * the small height below it. The large height replaces both when the item has no location. The
     * horizontal width separates the location icon from its text.
     */
    public static final DpProp VERY_SMALL_VERTICAL_SPACER_HEIGHT = dp(4f);
    public static final DpProp SMALL_VERTICAL_SPACER_HEIGHT = dp(12f);
    public static final DpProp LARGE_VERTICAL_SPACER_HEIGHT = dp(18f);
    public static final DpProp HORIZONTAL_SPACER_WIDTH = dp(4f);

    /**
     * Written in onTileRequest, either rebuilt by setFilteredItems or set to null, and read right
     * after by getTimeline. Null builds only the no-event entry; an empty list gives the same
     * timeline.
     */
    @Nullable
    private ArrayList<WatchBaseItem> mItems;

    @Override
    protected ListenableFuture<Tile> onTileRequest(TileRequest requestParams) {

        WatchEventLoader eventLoader = WatchEventLoader.getInstance(getApplicationContext());
        // A null or empty result leads to the no-event tile and clears any items kept from an
        // earlier request.
        ArrayList<MinimalBaseItem> items = eventLoader.getItemsForTile();

        if (items == null || items.size() <= 0) {
            mItems = null;
            // With no items, a reload is requested once the last load is more than 120000 ms (two
            // minutes) old, so an empty tile retries soon. Example: a last load three minutes ago
            // calls loadItems(true), and one minute ago does not.
            if (WatchSettingsHelper.EventLoader.getLastTimeEventsLoaded(this) < System.currentTimeMillis() - 120000) {
                eventLoader.loadItems(true);
            }

        } else {
            // The loader turns the minimal items into WatchBaseItem objects, which
            // setFilteredItems sorts and filters.
            ArrayList<WatchBaseItem> eventsWithMultiDayInstances = eventLoader.getEventsWithMultiDayInstances(items);
            // mItems is rebuilt here from the loaded items; when the loader returns nothing, it is
            // cleared above.
            setFilteredItems(eventsWithMultiDayInstances);
            // A tile that has items only asks for a reload once its data is more than a day old.
            if (WatchSettingsHelper.EventLoader.getLastTimeEventsLoaded(this) < System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS) {
                eventLoader.loadItems(true);
            }
        }

        // The resources version must equal the one set in onResourcesRequest, so the icon ids used
        // by the layouts resolve against that mapping. The freshness interval makes the tile get
        // requested again after one hour even when no entry has expired.
        Tile tile =
                new Tile.Builder()
                        .setResourcesVersion("13")
                        .setTimeline(getTimeline(requestParams))
                        .setFreshnessIntervalMillis(TimeUnit.HOURS.toMillis(1))
                        .build();

        // The whole layout is built synchronously, so the returned future is already complete.
        return Futures.immediateFuture(tile);
    }

    private Timeline getTimeline(TileRequest requestParams) {
        // The same Calendar goes into getItemLayout, which moves it with setTimeInMillis.
        // currentDay and currentYear are read first so they keep today's values for every item.
        Calendar calendar = Calendar.getInstance();
        int currentDay = SharedDateTimeUtil.getJulianDay(calendar);
        int currentYear = calendar.get(Calendar.YEAR);
        Timeline.Builder timelineBuilder = new Timeline.Builder()

                // entry without validity, shown when no item entry applies
                .addTimelineEntry(new TimelineEntry.Builder()
                        .setLayout(Layout.fromLayoutElement(getNoEventLayout(requestParams)))
                        .build());

        if (mItems != null) {
            for (WatchBaseItem item : mItems) {
                // Each item entry has no start and ends at the item's begin, so an item's page can
                // show only until that item starts. After that the entry expires, leaving later
                // items' entries or the fallback entry without validity.
                timelineBuilder.addTimelineEntry(new TimelineEntry.Builder()
                        .setLayout(Layout.fromLayoutElement(getItemLayout(item, currentDay, currentYear, calendar, requestParams)))
                        .setValidity(new TimeInterval.Builder().setEndMillis(item.getBegin()).build())
                        .build());
            }
        }

        return timelineBuilder.build();
    }

    /**
     * Builds one item page: a date/time block in the item color at the top, the title and optional
     * location centered below it, and the button row at the bottom. Top padding and the height of
     * the upper column depend on how many date/time lines there are and how long the time string
     * is. Returns null when the request carries no device parameters.
     */
    private LayoutElement getItemLayout(WatchBaseItem item, int currentDay, int currentYear, Calendar calendar, TileRequest requestParams) {

        SpannableStringBuilder listItemTimes = new SpannableStringBuilder();

        String listItemDate = null;
        // Counts the date/time lines the page will show; only its being above one matters, for
        // choosing the top padding below.
        int lineNumber = 0;

        // Tasks without a due date carry Long.MAX_VALUE as begin, so they show a fixed "no due
        // date" text and no time line.
        if (item instanceof WatchTask && item.getBegin() == Long.MAX_VALUE) {
            listItemDate = getResources().getString(R.string.no_due_date);
            lineNumber++;
        } else if (item.isAllDay() && item.getMultiDayOriginalStartDay() != item.getEndDay()) {
            listItemDate = SharedDateTimeUtil.formatDateRange(this, item.getMultiDayOriginalBegin(), item.getEnd(), DateUtils.FORMAT_NUMERIC_DATE, "UTC", false);
            lineNumber++;
        } else {

            // For a single-day item, a date line appears only when it is not today or is all-day,
            // and a time line only when it is timed. Examples: a timed item today gives times only
            // (one line), a timed item tomorrow gives date plus times (two lines), an all-day item
            // today gives the date only (one line).
            if (item.getMultiDayOriginalStartDay() == item.getEndDay()) {
                if (item.getMultiDayOriginalStartDay() != currentDay || item.isAllDay()) {
                    calendar.setTimeInMillis(item.getMultiDayOriginalBegin());
                    listItemDate = SharedDateTimeUtil.formatMonthDay(this, false, calendar, currentYear, true, 0);
                    lineNumber++;
                }
                if (!item.isAllDay()) {
                    listItemTimes.append(WatchModelDateTimeUtil.getListItemTimes(this, item, true, currentYear, false, false));
                    lineNumber++;
                }
            } else {
                // A timed item spanning several days gets a single time text, but it counts as two
                // lines so it gets the two-line top padding.
                listItemTimes.append(WatchModelDateTimeUtil.getTimeText(this, item, false, true, -42, false).toString());
                lineNumber++;
                lineNumber++;
            }
        }

        DeviceParameters deviceParameters = requestParams.getDeviceParameters();
        if (deviceParameters != null) {

            // The serialized item becomes the "extra_item" string extra of the detail launch
            // action set up further down.
            String json = WatchModelUtil.getGson().toJson(item);

            // Here widths of 210dp or more count as a big screen, while getNoEventLayout uses
            // 220dp.
            boolean isBigScreen = deviceParameters.getScreenWidthDp() >= 210;
            int timeLength = listItemTimes.length();
            // A time string of 14 to 19 characters is long, and one of 20 or more is also very
            // long.
            boolean longTimes = timeLength > 13;
            boolean veryLongTimes = timeLength > 19;

            int maxTitleLength = 15;
            int textSize = 5;

            int horizontalPadding = 10;
            int topPadding;
            if (isBigScreen) {
                horizontalPadding = 18;

            }

            // Example: two lines with a 16-character time string are long but not very long, so
            // the top padding is 18. On a big screen the step below adds 8, giving 26. A lone
            // short line gets 28, which pushes it further down.
            if (lineNumber > 1) {
                if (veryLongTimes) {
                    topPadding = 22;
                } else if (longTimes) {
                    topPadding = 18;
                } else {
                    topPadding = 8;
                }
            } else {
                if (longTimes) {
                    topPadding = 34;
                } else {
                    topPadding = 28;
                }
            }
            if (isBigScreen) {
                maxTitleLength = 18;
                topPadding += 8;
            }

            int bottomPadding = 10;
            if (isBigScreen) {
                bottomPadding = 18;
            }

            // The dimension resource is in pixels, and dividing by screen density converts it to
            // dp to match getScreenHeightDp.
            float buttonsSize = getResources().getDimension(R.dimen.tile_buttons_size) / deviceParameters.getScreenDensity();
            // The upper column takes whatever height is left after the buttons and the vertical
            // padding. Example with assumed sizes: a 192dp screen, 48dp buttons, bottom 10 and top
            // 28 leaves 106dp.
            float columnHeight = deviceParameters.getScreenHeightDp() - buttonsSize - bottomPadding - topPadding;


            ColorProp.Builder colorPropBuilder = new ColorProp.Builder();
            // The item's ARGB color is reused for the date and time text, the location icon tint
            // and the button backgrounds.
            colorPropBuilder.setArgb(item.getColor());

            Column.Builder completePageBuilder = new Column.Builder();

            Column.Builder upperPartBuilder = new Column.Builder()
                    .setWidth(expand())
                    .setHeight(dp(columnHeight))
                    .setHorizontalAlignment(HORIZONTAL_ALIGN_CENTER);

            Column.Builder dateAndTimeBuilder = new Column.Builder()
                    .setWidth(expand())
                    .setHeight(wrap());

            if (listItemDate != null) {
                Text.Builder dateTextBuilder = new Text.Builder(this, listItemDate)
                        .setTypography(11);

                int maxLines = 1;

                // The date may wrap to two lines only when no time line follows it.
                if (listItemTimes.length() == 0) {
                    maxLines++;
                }
                dateTextBuilder.setMaxLines(maxLines);
                dateTextBuilder.setColor(colorPropBuilder.build());
                dateAndTimeBuilder.addContent(dateTextBuilder.build());

            }

            if (listItemTimes.length() > 0) {
                Text.Builder textBuilder = new Text.Builder(this, listItemTimes.toString());

                int time_typography;
                // The typography is chosen by the time string's length, using the long and very
                // long thresholds above.
                if (veryLongTimes) {
                    time_typography = 11;
                } else {
                    time_typography = longTimes ? 6 : 5;
                }
                textBuilder.setTypography(time_typography);

                int maxLines = 1;
                // Likewise, the time text may wrap to two lines only when no date line precedes
                // it.
                if (listItemDate == null) {
                    maxLines++;
                }
                textBuilder.setMaxLines(maxLines);
                textBuilder.setColor(colorPropBuilder.build());
                // Very long time strings also get 44dp of side padding on big screens and 36dp
                // otherwise, which narrows them further.
                if (veryLongTimes) {
                    Modifiers.Builder modifier = new Modifiers.Builder();
                    Padding.Builder padding = new Padding.Builder();
                    padding.setStart(dp(isBigScreen ? 44 : 36));
                    padding.setEnd(dp(isBigScreen ? 44 : 36));
                    modifier.setPadding(padding.build());
                    textBuilder.setModifiers(modifier.build());
                }

                dateAndTimeBuilder.addContent(textBuilder.build());
            }

            Column.Builder titleColumnBuilder = new Column.Builder()
                    .setWidth(expand())
                    .setHeight(wrap())
                    .setHorizontalAlignment(HORIZONTAL_ALIGN_CENTER);

            // Titles longer than maxTitleLength (15, or 18 on big screens) use typography textSize
            // instead of 4. Either way the title is limited to two lines.
            Text.Builder titleTextBuilder = new Text.Builder(this, item.getTitle())
                    .setTypography(item.getTitle().length() > maxTitleLength ? textSize : 4)
                    .setMaxLines(2)
                    .setColor(ChipColors.secondaryChipColors(Colors.DEFAULT).getSecondaryContentColor());

            Text textTitle = titleTextBuilder.build();

            Box titleBox = new Box.Builder()
                    .setVerticalAlignment(VERTICAL_ALIGN_CENTER)
                    .setWidth(expand())
                    .setHeight(wrap())
                    .addContent(textTitle).build();

            titleColumnBuilder.addContent(titleBox);

            // The location row is an 18dp icon tinted with the item color, using the
            // "icon_location" id mapped in onResourcesRequest, followed by one line of location
            // text.
            if (!TextUtils.isEmpty(item.getLocation())) {

                ColorFilter.Builder colorFilterBuilder = new ColorFilter.Builder().setTint(colorPropBuilder.build());

                titleColumnBuilder.addContent(new Spacer.Builder().setHeight(VERY_SMALL_VERTICAL_SPACER_HEIGHT).build());
                Row.Builder locationRow = new Row.Builder()
                        .setWidth(wrap())
                        .setHeight(wrap())
                        .setVerticalAlignment(VERTICAL_ALIGN_TOP);

                locationRow.addContent(new Image.Builder()
                        .setHeight(dp(18)).setWidth(dp(18)).setResourceId("icon_location")
                        .setColorFilter(colorFilterBuilder.build()).build());

                locationRow.addContent(new Spacer.Builder().setWidth(HORIZONTAL_SPACER_WIDTH).build());

                Text.Builder locationTextBuilder = new Text.Builder(this, item.getLocation())
                        .setTypography(11)
                        .setMaxLines(1)
                        .setColor(ChipColors.secondaryChipColors(Colors.DEFAULT).getSecondaryContentColor());

                locationRow.addContent(locationTextBuilder.build());

                titleColumnBuilder.addContent(locationRow.build());
                titleColumnBuilder.addContent(new Spacer.Builder().setHeight(SMALL_VERTICAL_SPACER_HEIGHT).build());

            } else {
                titleColumnBuilder.addContent(new Spacer.Builder().setHeight(LARGE_VERTICAL_SPACER_HEIGHT).build());
            }

            // This box expands to fill the rest of the fixed-height upper column, so the title
            // block is centered vertically in the space under the date/time block.
            Box titleGrowingBox = new Box.Builder()
                    .setVerticalAlignment(VERTICAL_ALIGN_CENTER)
                    .setWidth(expand())
                    .setHeight(expand())
                    .addContent(titleColumnBuilder.build()).build();

            upperPartBuilder.addContent(dateAndTimeBuilder.build());

            upperPartBuilder.addContent(titleGrowingBox);

            Modifiers.Builder modifiers = new Modifiers.Builder();

            Padding.Builder padding = new Padding.Builder();
            padding.setStart(dp(horizontalPadding));
            padding.setEnd(dp(horizontalPadding));
            padding.setTop(dp(topPadding));
            padding.setBottom(dp(bottomPadding));
            modifiers.setPadding(padding.build());

            ModifiersBuilders.Clickable.Builder clickable = new ModifiersBuilders.Clickable.Builder();

            // Items without an id use the literal string "null" as the clickable id.
            String id = item.getItemId() == null ? "null" : item.getItemId();
            clickable.setId(id);
            // Tapping anywhere on the padded page launches WatchDetailTilesActivity in this
            // package with the item JSON.
            clickable.setOnClick(new ActionBuilders.LaunchAction.Builder()
                    .setAndroidActivity(
                            new AndroidActivity.Builder()
                                    .setClassName(WatchDetailTilesActivity.class.getName())
                                    .setPackageName(this.getPackageName())
                                    .addKeyToExtraMapping(
                                            "extra_item",
                                            ActionBuilders.stringExtra(json))
                                    .build())
                    .build());
            modifiers.setClickable(clickable.build());

            // The page column carries the padding and the click action, and holds the upper part
            // followed by a bottom-aligned box with the buttons.
            completePageBuilder.setModifiers(modifiers.build()).setWidth(expand()).setHeight(expand()).setHorizontalAlignment(HORIZONTAL_ALIGN_CENTER).addContent(upperPartBuilder.build())
                    .addContent(
                            new Box.Builder()
                                    .setVerticalAlignment(VERTICAL_ALIGN_BOTTOM)
                                    .setWidth(expand())
                                    .setHeight(wrap())
                                    .addContent(
                                            getButtonLayout(deviceParameters, colorPropBuilder.build()))
                                    .build());

            return completePageBuilder.build();

        }

        return null;
    }

    /**
     * Builds a row of two icon buttons of equal size, separated by a 12dp spacer. The agenda
     * button launches WatchMainTilesActivity and the month button launches
     * WatchMonthTilesActivity. A null colorProp, as passed from getNoEventLayout, leaves the
     * buttons with their default colors.
     */
    private LayoutElement getButtonLayout(DeviceParameters deviceParameters, ColorProp colorProp) {
        ModifiersBuilders.Clickable.Builder agendaClickable = new ModifiersBuilders.Clickable.Builder();
        agendaClickable.setOnClick(
                new ActionBuilders.LaunchAction.Builder()
                        .setAndroidActivity(
                                new AndroidActivity.Builder()
                                        .setClassName(WatchMainTilesActivity.class.getName())
                                        .setPackageName(this.getPackageName())
                                        .build())
                        .build());

        ModifiersBuilders.Clickable agendaTab = agendaClickable.build();

        ModifiersBuilders.Clickable.Builder monthClickable = new ModifiersBuilders.Clickable.Builder();
        monthClickable.setOnClick(
                new ActionBuilders.LaunchAction.Builder()
                        .setAndroidActivity(
                                new AndroidActivity.Builder()
                                        .setClassName(WatchMonthTilesActivity.class.getName())
                                        .setPackageName(this.getPackageName())
                                        .build())
                        .build());

        ModifiersBuilders.Clickable monthTab = monthClickable.build();

        // Same pixel-to-dp conversion as in the layout methods, so the buttons match the height
        // those methods reserve for them.
        float buttonsSize = getResources().getDimension(R.dimen.tile_buttons_size) / deviceParameters.getScreenDensity();

        Button.Builder agendaTabButton =
                new Button.Builder(this, agendaTab)
                        .setIconContent("icon_agenda")
                        .setSize(buttonsSize)
                        .setContentDescription(getString(R.string.agenda));

        Button.Builder monthTabButton =
                new Button.Builder(this, monthTab)
                        .setIconContent("icon_month")
                        .setSize(buttonsSize)
                        .setContentDescription(getString(R.string.month));

        // With an item color, both buttons use it as background, and the icon color follows the
        // existing rule below.
        if (colorProp != null) {
            ColorProp.Builder buttonColorPropBuilder = new ColorProp.Builder();
            // Icons are opaque black or opaque white, whichever SharedColorUtil reports as
            // readable on the item color.
            int color = SharedColorUtil.isTextColorOnColoredBgBlack(colorProp.getArgb()) ? Color.BLACK : Color.WHITE;
            buttonColorPropBuilder.setArgb(color);
            ButtonColors buttonColors = new ButtonColors(colorProp, buttonColorPropBuilder.build());
            agendaTabButton.setButtonColors(buttonColors);
            monthTabButton.setButtonColors(buttonColors);
        }

        Row.Builder buttonRow = new Row.Builder().setWidth(wrap()).setHeight(wrap())
                .addContent(agendaTabButton.build())
                .addContent(new Spacer.Builder().setWidth(dp(12)).setHeight(dp(1)).build())
                .addContent(monthTabButton.build());

        return buttonRow.build();
    }

    /**
     * Builds the fallback page: the "no upcoming event" message, up to three lines, centered in
     * the upper column, with the default-colored button row below it. It sets no top padding, so
     * the column height subtracts only the buttons and the bottom padding. Returns null when the
     * request has no device parameters.
     */
    private LayoutElement getNoEventLayout(TileRequest requestParams) {

        DeviceParameters deviceParameters = requestParams.getDeviceParameters();
        if (deviceParameters != null) {

            // This layout treats 220dp or more as a big screen, doubling the side padding to 32dp.
            boolean isBigScreen = deviceParameters.getScreenWidthDp() >= 220;
            int sidePadding = 16;

            if (isBigScreen) {
                sidePadding = 32;
            }

            int bottomPadding = 10;
            if (isBigScreen) {
                bottomPadding = 18;
            }


            float buttonsSize = getResources().getDimension(R.dimen.tile_buttons_size) / deviceParameters.getScreenDensity();
            float columnHeight = deviceParameters.getScreenHeightDp() - buttonsSize - bottomPadding;

            Column.Builder upperPartBuilder = new Column.Builder()
                    .setWidth(expand())
                    .setHeight(dp(columnHeight))
                    .setHorizontalAlignment(HORIZONTAL_ALIGN_CENTER)
                    .addContent(
                            new Box.Builder()
                                    .setVerticalAlignment(VERTICAL_ALIGN_CENTER)
                                    .setWidth(expand())
                                    .setHeight(expand())
                                    .addContent(
                                            new Text.Builder(this, getString(R.string.no_upcoming_event))
                                                    .setTypography(5)
                                                    .setMaxLines(3)
                                                    .setColor(ChipColors.secondaryChipColors(Colors.DEFAULT).getSecondaryContentColor())
                                                    .build())
                                    .build());

            Column.Builder builder = new Column.Builder();

            Modifiers.Builder modifiers = new Modifiers.Builder();

            Padding.Builder padding = new Padding.Builder();
            padding.setStart(dp(sidePadding));
            padding.setEnd(dp(sidePadding));
            padding.setBottom(dp(bottomPadding));
            modifiers.setPadding(padding.build());
            builder.setModifiers(modifiers.build());

            builder.setWidth(expand()).setHeight(expand()).setHorizontalAlignment(HORIZONTAL_ALIGN_CENTER)
                    .addContent(upperPartBuilder.build())
                    .addContent(
                            new Box.Builder()
                                    .setVerticalAlignment(VERTICAL_ALIGN_BOTTOM)
                                    .setWidth(expand())
                                    .setHeight(wrap())
                                    .addContent(
                                            getButtonLayout(deviceParameters, null))
                                    .build());

            return builder.build();
        }

        return null;
    }

    /**
     * Maps each image id the layouts use ("icon_agenda", "icon_month", "icon_location") to a
     * drawable. The version "13" must stay equal to the tile's resources version.
     */
    @Override
    protected ListenableFuture<Resources> onResourcesRequest(ResourcesRequest requestParams) {
        Resources resources =
                new Resources.Builder()
                        .addIdToImageMapping(
                                "icon_agenda",
                                new ResourceBuilders.ImageResource.Builder()
                                        .setAndroidResourceByResId(
                                                new AndroidImageResourceByResId.Builder()
                                                        .setResourceId(R.drawable.ic_view_agenda_24dp)
                                                        .build()
                                        )
                                        .build()
                        )
                        .addIdToImageMapping(
                                "icon_month",
                                new ResourceBuilders.ImageResource.Builder()
                                        .setAndroidResourceByResId(
                                                new AndroidImageResourceByResId.Builder()
                                                        .setResourceId(R.drawable.ic_view_month_24dp)
                                                        .build()
                                        )
                                        .build()
                        )
                        .addIdToImageMapping(
                                "icon_location",
                                new ResourceBuilders.ImageResource.Builder()
                                        .setAndroidResourceByResId(
                                                new AndroidImageResourceByResId.Builder()
                                                        .setResourceId(R.drawable.ic_location_18dp)
                                                        .build()
                                        )
                                        .build()
                        )
                        .setVersion("13")
                        .build();
        return Futures.immediateFuture(resources);
    }

    /**
     * Sorts the given list in place with ITEM_COMPARATOR and replaces mItems with a new list of
     * the items worth a tile page.
     */
    private void setFilteredItems(ArrayList<WatchBaseItem> items) {
        Calendar calendar = Calendar.getInstance();
        final int currentDay = SharedDateTimeUtil.getJulianDay(calendar);

        final long now = System.currentTimeMillis();
        // The filter below visits items in comparator order, so that order decides which items
        // fill the first 25 places.
        items.sort(WatchModelUtil.ITEM_COMPARATOR);

        mItems = new ArrayList<>();

        for (WatchBaseItem item : items) {
            // Keeps items starting today or later whose original begin is still in the future. An
            // instance that starts today is still dropped when its multi-day original begin has
            // passed.
            if (item.getStartDay() >= currentDay && item.getMultiDayOriginalBegin() > now) {

                // The cap of 25 applies only to items starting after tomorrow. Example: with 25
                // items already kept, another item starting tomorrow is still added, while one
                // starting three days ahead is not.
                if ((mItems.size() < 25) || item.getStartDay() <= currentDay + 1) {
                    // Completed tasks are skipped after the cap check, and since nothing is added
                    // for them, they do not count toward the 25.
                    if (item instanceof WatchTask && ((WatchTask) item).getStatus()) { //completed
                        continue;
                    }

                    mItems.add(item);
                }
            }
        }

    }
}
